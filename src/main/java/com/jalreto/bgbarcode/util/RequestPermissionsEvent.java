package com.jalreto.bgbarcode.util;

/**
 * One permission result, as the activity received it, handed on to the fragments through
 * RequestPermissionsBus.
 */
public class RequestPermissionsEvent {
    private final int requestCode;
    private final String[] permissions;
    private final int[] grantResults;

    public RequestPermissionsEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int[] getGrantResults() {
        return grantResults;
    }
}
