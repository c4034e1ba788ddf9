/*
 * Application-wide constants: tab indices, endpoint URLs, the stored token's preference key,
 * fragment tags, permission groups, request codes, image extra keys and an energy conversion
 * factor.
 */
package com.jalreto.bgbarcode.constants;

import android.Manifest;

public class Constants {

	public final static int IMAGE_QUALITY = 10;

	/**
	 * Tab positions run 0 to 4 without gaps, so each can serve directly as an index.
	 */
	public final static int TAB_OWNER = 0;
	public final static int TAB_PRODUCT = 1;
	public final static int TAB_NUTRIENTS = 2;
	public final static int TAB_ALLERGENS = 3;
	public final static int TAB_VITAMINS = 4;


	public final static String URL_DEFAULT_HOSTNAME = "https://api.product-check.example/api";
	/**
	 * Both check endpoints are built by appending to the default host, so changing that host moves
	 * both.
	 */
	public final static String URL_GET_BARCODE_CHECK = URL_DEFAULT_HOSTNAME + "/check/";
	public final static String URL_POST_BARCODE_REPORT = URL_DEFAULT_HOSTNAME + "/check/signal/";


	public final static String URL_GET_TOKEN = "https://auth.registry.example/api/token";







    public final static String PREF_TOKEN = "TOKEN";

	public final static String FRAGMENT_GEPIR_NAMETAG = "fragment_gepir_nametag";
	public final static String FRAGMENT_DETAILS_NAMETAG = "fragment_details_nametag";

    /**
     * Each array groups permissions that are requested together in one call.
     */
    public static final String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] PERMISSIONS_FINE_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Request codes are distinct so a result callback can tell which request it is answering.
     */
    public final static int REQUEST_PERMISSION_R_W_EXTERNAL_STORAGE = 11;
    public final static int REQUEST_PERMISSION_LOCATION_FINE_COARSE = 12;
    public final static int REQUEST_PERMISSION_CAMERA = 13;

    public final static int REQUEST_CODE_CAMERA = 1337;
    public final static int REQUEST_CODE_GALLERY_PICK = 1338;
    public final static String KEY_IMAGE_CAMERA = "key_image_camera";
    public final static String KEY_IMAGE_GALLERY = "key_image_gallery";

    /**
     * Multiplying kilocalories by this factor gives kilojoules; for example, 100 kcal becomes
     * 418.68 kJ.
     */
    public final static double KCAL_TO_KJ_VALUE = 4.1868;

}
