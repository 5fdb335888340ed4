// Stand-in for the old Google Places API's autocomplete filter (com.google.android.gms.location.places),
// not served in that form: it carries the place type the suggestions are limited to.
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    /**
     * Nothing reads this type here, whereas the real filter exposes it through getTypeFilter for
     * the service.
     */
    private final int typeFilter;

    AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public static class Builder {

        private int typeFilter;

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter);
        }
    }
}
