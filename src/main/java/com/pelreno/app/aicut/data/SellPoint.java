/*
 * Wrapper for a list of selling-point strings read from a response.
 */
package com.pelreno.app.aicut.data;

import java.util.List;

public class SellPoint {
    public List<String> sell_points;
}
