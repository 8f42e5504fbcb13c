/*
 * Turns the "data" array of a store reply into StoreProduct objects.
 */
package com.lanmelin.model.web;

import com.lanmelin.model.StoreProduct;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsResponse extends ApiResponse {
    public ProductsResponse(@NotNull JSONObject json) {
        super(json);
    }

    /**
     * The result matches the JSON order index for index: the loop runs backwards but fills each
     * slot at its own index. An empty array gives an empty result, and any non-object element
     * throws JSONException.
     */
    @NotNull
    public StoreProduct[] getProducts() throws JSONException {
        JSONArray products = getJSON().getJSONArray("data");
        StoreProduct[] result = new StoreProduct[products.length()];
        for (int i = products.length() - 1; i >= 0; i--) {
            result[i] = new StoreProduct(products.getJSONObject(i));
        }

        return result;
    }
}
