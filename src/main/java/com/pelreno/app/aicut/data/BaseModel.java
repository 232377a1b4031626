/*
 * Generic response envelope: errno and errormsg carry the status, and data holds the typed
 * payload.
 */
package com.pelreno.app.aicut.data;

public class BaseModel<T> {
    public String errormsg;
    public int errno;
    public T data;
}
