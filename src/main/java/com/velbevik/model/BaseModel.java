package com.velbevik.model;

import java.io.Serializable;

/**
 * Base of the small value objects of the model, which screens keep in their saved state.
 */
public abstract class BaseModel implements Serializable {
}
