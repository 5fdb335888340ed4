package com.welsanix.sky.grabsdk;

/**
 * Holder for the order payload and its instructions text to be sent.
 */
public class GrabOrderRequest {
    private String orderDetailString;
    private String orderInstructionsString;

    public GrabOrderRequest(){

    }

    /**
     * Get the order data.
     * @return The order detail string.
     */
    public String getOrderDetailString() {
        return orderDetailString;
    }

    /**
     * Set the order data.
     * @param orderDetailString The data to be sent
     */
    public void setOrderDetailString(String orderDetailString) {
        this.orderDetailString = orderDetailString;
    }

    /**
     * Get the order instructions.
     * @return The order instructions string
     */
    public String getOrderInstructionsString() {
        return orderInstructionsString;
    }

    /**
     * Set the order instructions.
     * @param orderInstructionsString The order instructions.
     */
    public void setOrderInstructionsString(String orderInstructionsString) {
        this.orderInstructionsString = orderInstructionsString;
    }
}
