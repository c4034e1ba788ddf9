/*
 * Shows the details screen for one scanned barcode. It fetches the product record from a lookup
 * API, sorts the response into a product view, a registry-data view or an error view, and stores
 * each outcome in the scan history. The bearer token from App is sent with each request. A valid
 * product fills a ViewPager with two or five JSON pages, and an optional image gallery sits in a
 * header that collapses as the ScrollView scrolls. Tab labels, the title and the pager height
 * follow the selected page. parseScanResult must run getAllergenJSON before setupViewPager,
 * because the allergen check sets hasAllergens, which picks the first tab shown.
 */
package com.jalreto.bgbarcode;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivityMain;
import com.jalreto.bgbarcode.adapters.GalleryViewPagerAdapter;
import com.jalreto.bgbarcode.adapters.ViewPagerAdapter;
import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.asyncs.HttpGetLoader;
import com.jalreto.bgbarcode.handlers.DBHandler;
import com.jalreto.bgbarcode.models.KeyValuePair;
import com.jalreto.bgbarcode.util.HeightAnimation;
import com.jalreto.bgbarcode.util.Util;
import com.jalreto.bgbarcode.validator.BarcodeValidator;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Header view that holds the gallery; onScrollChanged moves it vertically to collapse it as
     * the content scrolls.
     */
    private View mHeader;
    /**
     * Full header height in pixels, read from a dimension resource; it feeds both the collapse
     * limit and the room left for pager pages.
     */
    private int mHeaderHeight;
    private View dummy_placeholder;
    /**
     * Starts false and becomes true after the first onPageScrolled call, so the first-page sizing
     * there runs only once per listener.
     */
    private boolean isScaled = false;
    private ImageView bg_tabs;
    /**
     * Most negative Y translation the header may take: minus its height plus the tab strip's
     * height, so the tabs stay on screen when the header is fully collapsed.
     */
    private int mMinHeaderTranslation;
    private ScrollView scrollview;
    private ViewPager mHeaderPicture;
    private TextView tab_1;
    private TextView tab_2;
    private TextView tab_3;
    private TextView tab_4;
    private TextView tab_5;
    private TextView lbl_type;
    private ImageButton btn_info;
    private ImageButton btn_ios_back;
    /**
     * Platform status bar height in pixels, or 0 when the platform does not define one; it is
     * subtracted when working out the free space for a page.
     */
    private int statusBarHeight;
    /**
     * Display height in pixels, taken once in onCreateView.
     */
    private int screenHeight;
    private RelativeLayout header_top;
    private ViewPagerAdapter adapter;
    private ViewPager vp_articles;
    /**
     * Last parsed response; the error branches read its "error" and "data" members to fill the
     * arguments of the next screen.
     */
    private JSONObject scanResult;
    TextView txt_valid;
    /**
     * Pages handed to ViewPagerAdapter, one JSONObject each; parseScanResult rebuilds it with two
     * or five entries.
     */
    private ArrayList<JSONObject> tabs_data;
    private Button btn_report;
    private String barcode_num;
    private String barcode_format;
    /**
     * Set by checkForAllergens when a listed allergen matches a user setting; setupViewPager reads
     * it to open on the allergen tab.
     */
    private boolean hasAllergens = false;
    /**
     * True when the arguments carry "from_history"; reportCode then skips writing, so reopening a
     * history item does not add another entry.
     */
    private boolean from_history = false;
    private int mTabsHeight;
    /**
     * Copy of the response's "isPublic" flag, set in parseScanResult; it controls whether the food
     * pages are added and which tab opens first.
     */
    boolean isPublic = false;

    public DetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_details, container, false);

        // Both sizes come from dimension resources, so the collapse limit adjusts to the screen
        // density. For example, a 300 px header with 50 px tabs gives a limit of -250 px.
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
        mTabsHeight = getResources().getDimensionPixelSize(R.dimen.tabs_size);
        mMinHeaderTranslation = -mHeaderHeight + mTabsHeight;
        dummy_placeholder = rootView.findViewById(R.id.placeholder);
        vp_articles = (ViewPager) rootView.findViewById(R.id.vp_articles);
        scrollview = (ScrollView) rootView.findViewById(R.id.scrollview);
        mHeader = rootView.findViewById(R.id.header);
        mHeaderPicture = (ViewPager) rootView.findViewById(R.id.header_gallery);
        bg_tabs = (ImageView) rootView.findViewById(R.id.bg_tabs);
        header_top = (RelativeLayout) rootView.findViewById(R.id.header_top);
        lbl_type = (TextView) rootView.findViewById(R.id.lbl_type);
        btn_info = (ImageButton) rootView.findViewById(R.id.btn_info);
        btn_ios_back = (ImageButton) rootView.findViewById(R.id.btn_ios_back);
        tab_1 = (TextView) rootView.findViewById(R.id.tab_1);
        tab_2 = (TextView) rootView.findViewById(R.id.tab_2);
        tab_3 = (TextView) rootView.findViewById(R.id.tab_3);
        tab_4 = (TextView) rootView.findViewById(R.id.tab_4);
        tab_5 = (TextView) rootView.findViewById(R.id.tab_5);
        txt_valid = (TextView) rootView.findViewById(R.id.txt_valid);

        View.OnClickListener tabs = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tab views 1 to 5 map to pager pages 0 to 4; the switch stores a one-based number
                // and one is subtracted below.
                int virtual_tab_pos = -1;
                switch (view.getId()) {
                    case R.id.tab_1: {
                        virtual_tab_pos = 1;
                        break;
                    }
                    case R.id.tab_2: {
                        virtual_tab_pos = 2;
                        break;
                    }
                    case R.id.tab_3: {
                        virtual_tab_pos = 3;
                        break;
                    }
                    case R.id.tab_4: {
                        virtual_tab_pos = 4;
                        break;
                    }
                    case R.id.tab_5: {
                        virtual_tab_pos = 5;
                        break;
                    }
                }
                // Passing false jumps to the page with no slide animation.
                vp_articles.setCurrentItem(virtual_tab_pos - 1, false);
            }
        };

        tab_1.setOnClickListener(tabs);
        tab_2.setOnClickListener(tabs);
        tab_3.setOnClickListener(tabs);
        tab_4.setOnClickListener(tabs);
        tab_5.setOnClickListener(tabs);

        btn_report = (Button) rootView.findViewById(R.id.btn_report);
        // Opens the error-report screen for the current barcode, passing the token and is_valid
        // set to true.
        btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Popping the entry named "fragment_details_nametag" inclusively also drops every
                // entry pushed after it, so Back from the report does not return to this screen.
                getActivity().getSupportFragmentManager().popBackStack("fragment_details_nametag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Bundle arg = new Bundle();
                arg.putString("barcode_num", barcode_num);
                arg.putString("barcode_format", barcode_format);
                arg.putBoolean("is_valid", true);
                arg.putString("token", App.getInstance().token);
                FragmentReportError ferror = new FragmentReportError();
                ferror.setArguments(arg);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, ferror).addToBackStack("error").commit();

            }
        });

        // Calculate and save screen height
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Display.getSize gives the usable display size in pixels; only the height is kept, for
        // the page-height calculations in onPageSelected.
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        // Status bar height
        statusBarHeight = getStatusBarHeight();

        // getArguments() must not be null here. A number without a format sends an empty format,
        // and with no number at all no request is made and the pager stays empty.
        Bundle arguments = getArguments();

        if (arguments.containsKey("barcode_num") && arguments.containsKey("barcode_format")) {
            barcode_num = arguments.getString("barcode_num");
            barcode_format = arguments.getString("barcode_format");
            executeBarcodeDetailsQuery(barcode_num, barcode_format);
        } else if (arguments.containsKey("barcode_num")) {
            barcode_num = arguments.getString("barcode_num");
            executeBarcodeDetailsQuery(barcode_num, "");
        }


        // Only the key's presence counts; its value is ignored.
        if (arguments.containsKey("from_history")) {
            from_history = true;
        }

        btn_ios_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        Log.e("FRG", "In Lifecycle method onCreateView: "+ arguments);

        // Shows the first tab's label until a page is selected.
        setTitle(0);
        setOnDetailsClickListener();

        return rootView;
    }

    /**
     * Sends an authorized GET for the barcode and handles the answer in onPostExecute. A response
     * with status 0 and usable data goes to parseScanResult. Error 1011 opens GepirDataFragment,
     * and any other failure opens FragmentReportError. Each path except the no-network toast
     * writes a history row through reportCode.
     */
    private void executeBarcodeDetailsQuery(String barcode_num, String barcode_format) {
        ArrayList<KeyValuePair> headers = new ArrayList<>();
        // The token is read when the request is built, so a token changed later does not affect a
        // request already sent.
        headers.add(new KeyValuePair("Authorization", "Bearer " + App.getInstance().token));
        HttpGetLoader httpGetLoader = new HttpGetLoader(getActivity(), true, headers) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    Log.e("RESULT", "scanned result(raw): " + result);
                    // A body that is not a JSON object throws JSONException here, which sends
                    // control to the catch block that checks the barcode locally.
                    scanResult = new JSONObject(result);

                    // Status 0 counts as success. A missing "status" falls through to the error
                    // branch below.
                    if (scanResult.has("status") && scanResult.getInt("status") == 0) {
                        txt_valid.setVisibility(View.VISIBLE);
                        Log.e("WTF", "BEFORE THE PARSE");
                        JSONObject json = new JSONObject(result);
                        // A success response without a "data" object also throws JSONException and
                        // ends in the catch block.
                        JSONObject data = json.getJSONObject("data");

                        boolean isActive = false;
                        // The "null" comparison skips JSON null values, which getString returns as
                        // the text "null". A missing or null flag leaves isActive false.
                        if (data.has("isActive") && !data.getString("isActive").equals("null"))
                            isActive = data.getBoolean("isActive");

                        // An inactive record is still treated as usable if any owner field has a
                        // value. For example, a record with isActive false but a brandName is
                        // shown; one with all five fields empty is reported as invalid.
                        if (!isActive) {
                            String manufacturer = "";
                            String brandName = "";
                            String address = "";
                            String gln = "";
                            String brand_mol = "";

                            // Each field prefers its main key and falls back to the brand-prefixed
                            // key, so "brandOwner" is used only when "manufacturer" is missing or
                            // null.
                            if (data.has("manufacturer") && !data.getString("manufacturer").equals("null"))
                                manufacturer = data.getString("manufacturer");
                            else if (data.has("brandOwner") && !data.getString("brandOwner").equals("null"))
                                manufacturer = data.getString("brandOwner");

                            if (data.has("brandName") && !data.getString("brandName").equals("null"))
                                brandName = data.getString("brandName");

                            if (data.has("address") && !data.getString("address").equals("null"))
                                address = data.getString("address");
                            else if (data.has("brandAddress") && !data.getString("brandAddress").equals("null"))
                                address = data.getString("brandAddress");

                            if (data.has("gln") && !data.getString("gln").equals("null"))
                                gln = data.getString("gln");
                            else if (data.has("brandGLN") && !data.getString("brandGLN").equals("null"))
                                gln = data.getString("brandGLN");

                            if (data.has("brandMOL") && !data.getString("brandMOL").equals("null"))
                                brand_mol = data.getString("brandMOL");

                            if (manufacturer.equals("") && brandName.equals("") && address.equals("") && gln.equals("") && brand_mol.equals("")) {
                                isActive = false;
                            } else {
                                isActive = true;
                            }
                        }

                        if (isActive) {
                            parseScanResult(result, barcode_num, barcode_format);
                        } else {
                            //set "code is not valid"
                            reportCode(getResources().getString(R.string.invalid_barcode), barcode_num, "", "0");
                            getActivity().getSupportFragmentManager().popBackStack("fragment_details_nametag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            Bundle arg = new Bundle();
                            arg.putString("item_id", "1");
                            arg.putString("error_msg", scanResult.optString("error"));
                            arg.putString("barcode_num", barcode_num);
                            arg.putString("barcode_format", barcode_format);
                            // "message" is added only when "error" is an object with a message
                            // member; an error that is a plain number or string gives no message.
                            if (scanResult != null && scanResult.optJSONObject("error") != null && scanResult.getJSONObject("error").has("message"))
                                arg.putString("message", scanResult.getJSONObject("error").getString("message"));
                            FragmentReportError ferror = new FragmentReportError();
                            ferror.setArguments(arg);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, ferror).addToBackStack("error").commit();
                        }
                    } else {
                        // optInt returns 0 when "error" is missing or not a number, so only an
                        // error code of exactly 1011 reaches the registry-data branch.
                        if (scanResult.has("error") && scanResult.optInt("error") == 1011) {
                            getActivity().getSupportFragmentManager().popBackStack("fragment_details_nametag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            // This branch saves the row as valid ("1"), unlike the other error
                            // paths.
                            reportCode("International GEPIR Barcode", barcode_num, "", "1");
                            Bundle arg = new Bundle();
                            arg.putString("item_id", "1");
                            arg.putString("barcode_num", barcode_num);
                            arg.putString("barcode_format", barcode_format);
                            if (scanResult != null && scanResult.has("error") && scanResult.getInt("error") == 1011 && scanResult.getString("data") != null)
                                arg.putString("message", scanResult.getString("data"));
                            GepirDataFragment gepir = new GepirDataFragment();
                            gepir.setArguments(arg);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, gepir).addToBackStack("gepir").commit();
                        } else {
                            // Any other failed status is handled like an inactive record: saved as
                            // invalid, then the report screen opens with the error text.
                            reportCode(getResources().getString(R.string.invalid_barcode), barcode_num, "", "0");
                            getActivity().getSupportFragmentManager().popBackStack("fragment_details_nametag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            Bundle arg = new Bundle();
                            arg.putString("item_id", "1");
                            arg.putString("error_msg", scanResult.optString("error"));
                            arg.putString("barcode_num", barcode_num);
                            arg.putString("barcode_format", barcode_format);
                            if (scanResult != null && scanResult.optJSONObject("error") != null && scanResult.getJSONObject("error").has("message"))
                                arg.putString("message", scanResult.getJSONObject("error").getString("message"));
                            FragmentReportError ferror = new FragmentReportError();
                            ferror.setArguments(arg);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, ferror).addToBackStack("error").commit();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A bad JSON body leads to one of three outcomes. A barcode that fails
                    // BarcodeValidator opens the error screen. A valid barcode with a network
                    // connection opens the report form, just like the report button. With no
                    // network, only a toast is shown.
                    if (!BarcodeValidator.validate(barcode_num)) {
                        reportCode(getResources().getString(R.string.invalid_barcode), barcode_num, "", "0");
                        getActivity().getSupportFragmentManager().popBackStack("fragment_details_nametag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        Bundle arg = new Bundle();
                        arg.putString("item_id", "1");
                        arg.putString("barcode_num", barcode_num);
                        arg.putString("barcode_format", barcode_format);
                        // scanResult may still hold an earlier response or be null, so this lookup
                        // is guarded and a failure only skips the message.
                        try {
                            if (scanResult != null && scanResult.optJSONObject("error") != null && scanResult.getJSONObject("error").has("message"))
                                arg.putString("message", scanResult.getJSONObject("error").getString("message"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        FragmentReportError ferror = new FragmentReportError();
                        ferror.setArguments(arg);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, ferror).addToBackStack("error").commit();
                    } else if (Util.isNetworkAvailable(getActivity())) {
                        reportCode(getResources().getString(R.string.invalid_barcode), barcode_num, "", "0");
                        getActivity().getSupportFragmentManager().popBackStack("fragment_details_nametag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        Bundle arg = new Bundle();
                        arg.putString("barcode_num", barcode_num);
                        arg.putString("barcode_format", barcode_format);
                        arg.putString("token", App.getInstance().token);
                        FragmentReportError ferror = new FragmentReportError();
                        ferror.setArguments(arg);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, ferror).addToBackStack("error").commit();
                    } else
                        Toast.makeText(getActivity(), R.string.text_no_internet_error, Toast.LENGTH_SHORT).show();

                } catch (Exception e) {


                }
            }
        };

        // The stored language defaults to "eng" when unset; "eng" sends language code 2 and any
        // other value sends 1.
        int lang = Util.getData(getActivity(), "data_lang", "eng").equals("eng") ? 2 : 1;
        // The path is the barcode followed by the language code, so for barcode 123 with English
        // the request ends in 123/2.
        httpGetLoader.execute("https://api.barcode-lookup.example/api/products/" + barcode_num + "/" + lang);
        Log.e("WTF", "uRL: " + "https://api.barcode-lookup.example/api/products/" + barcode_num + "/" + lang);
    }

    /**
     * Saves one history row with the title, code, image field, the current date and a validity
     * flag ("1" or "0"). The date uses zero-padded day and month plus a four-digit year joined by
     * dots; Calendar months start at 0, hence the +1.
     */
    private void reportCode(String title, String code, String img, String valid) {
        Calendar cal = Calendar.getInstance();
        String date = (String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "." + String.format("%02d", (cal.get(Calendar.MONTH) + 1)) + "." + String.format("%04d", cal.get(Calendar.YEAR)));

        DBHandler dbHandler = new DBHandler(getActivity());

        // When the screen was opened from history, nothing is written, so no duplicate row is
        // added.
        if (!from_history) {
            dbHandler.addEntry(title, code, img, date, valid);
        }
    }

    /**
     * Finds the platform's "status_bar_height" dimension by name; getIdentifier returns 0 when it
     * is missing, and the height then stays 0.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Builds the pager pages from a successful response, sets up the gallery and the pager, then
     * records the scan. A missing "isPublic" or "data" throws before anything is shown, and the
     * outer catch then leaves the screen without pages or a history row.
     */
    private void parseScanResult(String result, String barcode_num, String barcode_format) {
        try {
            // The list is reused and emptied instead of replaced, so a repeated call does not keep
            // pages from an earlier response.
            if (tabs_data == null)
                tabs_data = new ArrayList<>();
            else
                tabs_data.removeAll(tabs_data);

            JSONObject json = new JSONObject(result);
            JSONObject data = json.getJSONObject("data");
            isPublic = data.getBoolean("isPublic");
            String codeSegment = data.has("gpcSegmentCode") ? data.getString("gpcSegmentCode") : "";

            //data
            tabs_data.add(data);
            //details
            tabs_data.add(data);

            // The three extra pages are added only for public records with this exact segment
            // code, so the list has either 2 or 5 pages. getAllergenJSON also updates
            // hasAllergens, which setupViewPager reads next.
            if (isPublic && codeSegment.equals("50000000")) {
                tabs_data.add(getNutritionJSON(json));//nutritions
                tabs_data.add(getAllergenJSON(json));//allergens
                tabs_data.add(getVitaminsJSON(json));//vitamins
            }
            setupGallery(json);

            setupViewPager(tabs_data);
            // Save scan result in the DB
            try {
                // If the record has no "name", the row is saved with the text "null" as its title.
                JSONObject data_obj = json.getJSONObject("data");
                reportCode(data_obj.getString("name"), barcode_num, barcode_format, "1");
            } catch (Exception ex) {
                ex.printStackTrace();
                reportCode("null", barcode_num, "", "1");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the image gallery only for public records that have at least one image. Otherwise it
     * hides the gallery and shrinks the header to the tab background's height and the placeholder
     * to that height plus 10 px. The 10 ms animation makes the change look immediate.
     */
    private void setupGallery(JSONObject resultObj) {
        // A missing flag is logged and counts as not public, so the gallery is hidden.
        boolean isPublic = false;
        try {
            isPublic = resultObj.getJSONObject("data").getBoolean("isPublic");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        ArrayList<String> imgsList = getProductPictures(resultObj);
        if (imgsList.size() == 0 || !isPublic) {
            mHeaderPicture.setVisibility(View.GONE);
            // The start heights are the views' current heights. If layout has not run yet they are
            // 0, and the animation then starts from 0.
            HeightAnimation headerAnim = new HeightAnimation(mHeader, mHeader.getHeight(), bg_tabs.getHeight());
            headerAnim.setDuration(10);
            mHeader.startAnimation(headerAnim);

            HeightAnimation dummyAnim = new HeightAnimation(dummy_placeholder, dummy_placeholder.getHeight(), bg_tabs.getHeight() + 10);
            dummyAnim.setDuration(10);
            dummy_placeholder.startAnimation(dummyAnim);

        } else {
            mHeaderPicture.setAdapter(new GalleryViewPagerAdapter(getActivity(), getChildFragmentManager(), imgsList));
        }
    }

    /**
     * Collects image links from data.images, skipping entries that are JSON null. getString is
     * used before parsing, so the field may be an array or a string holding an array. On a parse
     * error the links found so far are returned.
     */
    private ArrayList<String> getProductPictures(JSONObject json) {

        JSONArray images_data;
        ArrayList<String> imgList = new ArrayList<>();
        JSONObject resultObj = null;
        try {
            resultObj = json.getJSONObject("data");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        try {
            if (resultObj != null && resultObj.has("images")) {
                images_data = new JSONArray(resultObj.getString("images"));

                for (int i = 0; i < images_data.length(); i++) {
                    String imgLink = images_data.getString(i);
                    if (imgLink.equals("null"))
                        continue;
                    imgList.add(imgLink);
                    Log.e("WTF", "ImageLink: " + imgLink);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return imgList;
    }

    //region ADDITIONAL INFO
    private JSONObject getNutritionJSON(JSONObject json) {
        JSONObject nutrition = new JSONObject();
        JSONObject result_nutrition = new JSONObject();

        try {
            JSONObject data = json.getJSONObject("data");
            if (data.has("additionalInfo")) {
                JSONObject info = data.getJSONObject("additionalInfo");
                if (info.has("nutrientInfo"))
                    result_nutrition = info.getJSONObject("nutrientInfo");
            }

            nutrition.put("nutrition_facts", result_nutrition);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return nutrition;
    }

    /**
     * Returns {"allergens": [...]} taken from additionalInfo and rechecks hasAllergens from
     * scratch. Without additionalInfo the result has no "allergens" key, and hasAllergens stays
     * false.
     */
    private JSONObject getAllergenJSON(JSONObject json) {
        JSONObject jsonObj = new JSONObject();
        JSONArray result_allergen = new JSONArray();
        // Reset first, so only this response's allergens can set the flag.
        hasAllergens = false;

        try {
            JSONObject data = json.getJSONObject("data");
            if (data.has("additionalInfo")) {
                JSONObject info = data.getJSONObject("additionalInfo");
                if (info.has("allergens"))
                    result_allergen = info.getJSONArray("allergens");

                // An entry that is not an object is skipped; one without a name flags nothing.
                for (int i = 0; i < result_allergen.length(); i++) {
                    JSONObject allergen = result_allergen.optJSONObject(i);
                    if (allergen == null) continue;
                    String allergen_name = allergen.optString("allergenName");
                    // optInt gives 0 when the code is missing, so such entries are checked too;
                    // only entries with code 2 are skipped. A missing name gives an empty string,
                    // which matches no allergen.
                    if (allergen.optInt("levelOfContainmentCodeId") != 2)
                        checkForAllergens(allergen_name);
                }

                jsonObj.put("allergens", result_allergen);
            }
            Log.e("ALLERGEN", "Allergen: " + jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Wraps additionalInfo.vitamins under "vitamins". The key is always present, and its value is
     * an empty array when the data is missing.
     */
    private JSONObject getVitaminsJSON(JSONObject json) {
        JSONObject vitamins = new JSONObject();
        JSONArray result_vitamins = new JSONArray();
        try {
            JSONObject data = json.getJSONObject("data");
            if (data.has("additionalInfo")) {
                JSONObject info = data.getJSONObject("additionalInfo");
                if (info.has("vitamins"))
                    result_vitamins = info.getJSONArray("vitamins");
            }

            vitamins.put("vitamins", result_vitamins);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vitamins;
    }
    //endregion

    //viewpager setup
    private void setupViewPager(ArrayList<JSONObject> pages) {
        Log.e("WTF", "SETTING UP THE FCKING VP");
        // With only the two general pages, tabs 3 to 5 are disabled and dimmed to 20% opacity, so
        // they cannot select pages that do not exist.
        if (pages.size() <= 2){
            tab_3.setEnabled(false);
            tab_4.setEnabled(false);
            tab_5.setEnabled(false);
            tab_3.setAlpha(0.2f);
            tab_4.setAlpha(0.2f);
            tab_5.setAlpha(0.2f);
        }

        // The adapter receives the tabs_data field; parseScanResult passes that same list as
        // pages.
        adapter = new ViewPagerAdapter(getActivity(), getChildFragmentManager(), tabs_data);
        vp_articles.setAdapter(adapter);


        adapter.notifyDataSetChanged();
        setUnderline(vp_articles.getCurrentItem());

        vp_articles.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                try {
                    // The page is measured with no height limit and at most the screen width, so
                    // text wraps as it does on screen.
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(getActivity().getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
                    final View pageView = vp_articles.findViewWithTag("VP" + position);
                    pageView.measure(widthSpec, heightSpec);

                    setTitle(position);
                    setUnderline(position);

                    try {
                        if (pageView instanceof TextView) {
                            int contentHeight = pageView.getHeight();
                            TextView textView = (TextView) pageView;
                            // The needed height is the text layout's height plus padding. The free
                            // space is the screen minus header, status bar and top bar, and the
                            // larger of the two is used. For example, a 1920 px screen with a 600
                            // px header, 72 px status bar and 150 px top bar leaves 1098 px; text
                            // needing 1500 px raises the target to 1500.
                            int realheight = textView.getLayout().getHeight() + textView.getPaddingTop() + textView.getPaddingBottom();
                            int spaceHeight = screenHeight - mHeaderHeight - statusBarHeight - header_top.getHeight();

                            if (realheight > spaceHeight)
                                spaceHeight = realheight;

                            Log.e("WTF", "contentHeight: " + contentHeight + " realheight: " + realheight + " spaceHeight: " + spaceHeight);

                            View scroller = ((View) pageView.getParent()).findViewById(R.id.scroller);

                            // leave extra room when the scroller is shown
                            if (scroller != null && scroller.getVisibility() == View.VISIBLE) {
                                // A visible scroller beside the page adds 90 dp to the target
                                // height.
                                int scrollHeight = (int) Util.dipToPixels(getActivity(), 90);
                                spaceHeight += scrollHeight;
                            }
                            HeightAnimation animation = new HeightAnimation(vp_articles, vp_articles.getHeight(), spaceHeight);
                            animation.setDuration(300);
                            vp_articles.startAnimation(animation);

                        }

                        // List pages are sized by adding up each row's "lbl_name" text height plus
                        // padding and 1 dp, starting from the list's own vertical padding.
                        if (pageView instanceof LinearLayout) {
                            final LinearLayout ll = (LinearLayout) pageView;
                            int count = ll.getChildCount();

                            int measuredHeight = pageView.getPaddingBottom() + pageView.getPaddingTop();
                            int realheight;
                            for (int t = 0; t < count; t++) {
                                try {
                                    View view = ll.getChildAt(t);
                                    final TextView tv = (TextView) view.findViewById(R.id.lbl_name);
                                    // This posted measure runs only after this pass, so the height
                                    // read on the next line comes from the text layout as it is
                                    // now.
                                    tv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv.measure(widthSpec, heightSpec);
                                        }
                                    });
                                    realheight = (int) (tv.getLayout().getHeight() + tv.getPaddingTop() + tv.getPaddingBottom() + Util.dipToPixels(getActivity(), 1));
                                    measuredHeight += realheight;

                                    Log.d("SCROLL", tv.getMeasuredHeight() + " " + (tv.getLayout().getHeight() + (tv.getPaddingTop() + tv.getPaddingBottom())));
                                } catch (NullPointerException ex) {
                                    ex.printStackTrace();
                                    Log.e("SCROLL", ex.getMessage());
                                }
                            }

                            int contentHeight = pageView.getHeight();
                            int spaceHeight = screenHeight - mHeaderHeight - statusBarHeight - header_top.getHeight();

                            if (measuredHeight > spaceHeight)
                                spaceHeight = measuredHeight;

                            Log.i("SCROLL", "(1)contentHeight: " + contentHeight + " realheight: " + measuredHeight + " spaceHeight: " + spaceHeight);

                            HeightAnimation animation = new HeightAnimation(vp_articles, vp_articles.getHeight(), spaceHeight);
                            animation.setDuration(300);

                            vp_articles.startAnimation(animation);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Each page change scrolls back to the top, so the header opens fully again.
                    scrollview.smoothScrollTo(0, 0);
                }catch (NullPointerException ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Runs on the first scroll event only and sizes the pager for page 0 when it is
                // text. Unlike onPageSelected, it does not subtract the top bar's height. isScaled
                // is set even when page 0 is not text, so this never runs again.
                if (!isScaled) {
                    final View pageView = vp_articles.findViewWithTag("VP0");
                    if (pageView instanceof TextView) {
                        int contentHeight = pageView.getHeight();
                        TextView textView = (TextView) pageView;
                        int realheight = textView.getLayout().getHeight()+ textView.getPaddingTop() + textView.getPaddingBottom();
                        int spaceHeight = screenHeight - mHeaderHeight - statusBarHeight;

                        if (realheight > spaceHeight)
                            spaceHeight = realheight;

                        Log.e("WTF", "contentHeight: " + contentHeight + " realheight: " + realheight + " spaceHeight: " + spaceHeight);

                        HeightAnimation animation = new HeightAnimation(vp_articles, vp_articles.getHeight(), spaceHeight);
                        animation.setDuration(300);
                        vp_articles.startAnimation(animation);
                    }
                    isScaled = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The header moves up one pixel per pixel scrolled until it reaches
                // mMinHeaderTranslation.
                int yScroll = scrollview.getScrollY();

                mHeader.setTranslationY(Math.max(-yScroll, mMinHeaderTranslation));
                // ratio is 0 with the header fully open and 1 fully collapsed. With a -250 px
                // limit, scrolling 125 px gives 0.5.
                float ratio = clamp(mHeader.getTranslationY() / mMinHeaderTranslation, 0.0f, 1.0f);
                float tabsAlpha = clamp(mHeader.getTranslationY() / mMinHeaderTranslation, 1.0f, 1.0f);
                // 5 × ratio − 4 stays below 0 until ratio reaches 0.8, so the picture stays fully
                // visible until the header is 80% collapsed. It then fades out, for example a fade
                // of 0.5 at ratio 0.9, and is gone at 1.
                setTitleAlpha(clamp(5.0F * ratio - 4.0F, 0.0f, 1.0f), tabsAlpha);
            }
        });

        // The first page is chosen by priority: the allergen tab when a user allergen matched,
        // then the product tab for public records, otherwise the owner tab. The jump is posted to
        // the pager's queue, so it runs after the adapter has been attached.
        if (hasAllergens) {
            vp_articles.post(new Runnable() {
                @Override
                public void run() {
                    vp_articles.setCurrentItem(Constants.TAB_ALLERGENS, false);
                }
            });
        } else {
            if (isPublic) {
                vp_articles.post(new Runnable() {
                    @Override
                    public void run() {
                        vp_articles.setCurrentItem(Constants.TAB_PRODUCT, false);
                    }
                });
            } else {
                vp_articles.post(new Runnable() {
                    @Override
                    public void run() {
                        vp_articles.setCurrentItem(Constants.TAB_OWNER, false);
                    }
                });
            }
        }
    }

    /**
     * Limits value to the range from min to max; when min equals max the result is always that
     * value.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * pictureFade is opacity removed from the gallery, so 0 leaves it fully visible; tabsAlpha is
     * set directly on the tab background.
     */
    private void setTitleAlpha(float pictureFade, float tabsAlpha) {
        mHeaderPicture.setAlpha(1 - pictureFade);
        bg_tabs.setAlpha(tabsAlpha);
    }

    /**
     * Resets all five tabs to plain text with no background, then makes the tab for pager position
     * 0 to 4 bold and underlined. Any other position leaves every tab plain.
     */
    private void setUnderline(int position) {
        tab_1.setTypeface(null, Typeface.NORMAL);
        tab_2.setTypeface(null, Typeface.NORMAL);
        tab_3.setTypeface(null, Typeface.NORMAL);
        tab_4.setTypeface(null, Typeface.NORMAL);
        tab_5.setTypeface(null, Typeface.NORMAL);
        tab_1.setBackgroundResource(android.R.color.transparent);
        tab_2.setBackgroundResource(android.R.color.transparent);
        tab_3.setBackgroundResource(android.R.color.transparent);
        tab_4.setBackgroundResource(android.R.color.transparent);
        tab_5.setBackgroundResource(android.R.color.transparent);
        switch (position) {
            case 0: {
                tab_1.setTypeface(null, Typeface.BOLD);
                tab_1.setBackgroundResource(R.drawable.shape_selected_tab_underline);
                break;
            }
            case 1: {
                tab_2.setTypeface(null, Typeface.BOLD);
                tab_2.setBackgroundResource(R.drawable.shape_selected_tab_underline);
                break;
            }
            case 2: {
                tab_3.setTypeface(null, Typeface.BOLD);
                tab_3.setBackgroundResource(R.drawable.shape_selected_tab_underline);
                break;
            }
            case 3: {
                tab_4.setTypeface(null, Typeface.BOLD);
                tab_4.setBackgroundResource(R.drawable.shape_selected_tab_underline);
                break;
            }
            case 4: {
                tab_5.setTypeface(null, Typeface.BOLD);
                tab_5.setBackgroundResource(R.drawable.shape_selected_tab_underline);
                break;
            }
        }
    }

    /**
     * Sets the header label from the page position; positions outside 0 to 4 show "Details".
     */
    private void setTitle(int position) {
        switch (position) {
            case 0: {
                lbl_type.setText(R.string.tab_1);
                break;
            }
            case 1: {
                lbl_type.setText(R.string.tab_2);
                break;
            }
            case 2: {
                lbl_type.setText(R.string.tab_3);
                break;
            }
            case 3: {
                lbl_type.setText(R.string.tab_4);
                break;
            }
            case 4: {
                lbl_type.setText(R.string.tab_5);
                break;
            }
            default:
                lbl_type.setText("Details");
                break;
        }
    }

    /**
     * The info button asks the main activity to switch to section 4, then clears the back stack
     * and shows InfoFragment. This transaction is not added to the back stack.
     */
    private void setOnDetailsClickListener() {
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the activity is not a FragmentActivityMain, the cast fails and the error is
                // ignored; the info screen still opens.
                try {
                    ((FragmentActivityMain) getActivity()).replaceMain(4);
                } catch (Exception e) {
                }
                Util.clearBackStack(getActivity());

                Bundle arg = new Bundle();
                arg.putString("item_id", "1");
                InfoFragment infoFragment = new InfoFragment();
                infoFragment.setArguments(arg);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, infoFragment).commit();
            }
        });
    }

    /**
     * Compares the allergen name with the localized allergen strings by exact, case-sensitive
     * match. On a match it sets hasAllergens if Util.checkAllergen accepts the matching key. It
     * only ever sets the flag, and names not in the list are ignored.
     */
    private void checkForAllergens(String current_allergen) {
        if (current_allergen.equals(getResources().getString(R.string.allergens_soybeans))) {
            if (Util.checkAllergen(getActivity(), "soybeans"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_eggs))) {
            if (Util.checkAllergen(getActivity(), "eggs"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_gluten))) {
            if (Util.checkAllergen(getActivity(), "gluten"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_celery))) {
            if (Util.checkAllergen(getActivity(), "celery"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_nuts))) {
            if (Util.checkAllergen(getActivity(), "nuts"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_fish))) {
            if (Util.checkAllergen(getActivity(), "fish"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_mustard))) {
            if (Util.checkAllergen(getActivity(), "mustard"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_peanuts))) {
            if (Util.checkAllergen(getActivity(), "peanuts"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_milk))) {
            if (Util.checkAllergen(getActivity(), "milk"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_sesame))) {
            if (Util.checkAllergen(getActivity(), "sesame"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_molluscs))) {
            if (Util.checkAllergen(getActivity(), "molluscs"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_lupin))) {
            if (Util.checkAllergen(getActivity(), "lupin"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_crustaceans))) {
            if (Util.checkAllergen(getActivity(), "crustaceans"))
                hasAllergens = true;

        } else if (current_allergen.equals(getResources().getString(R.string.allergens_sulphur_dioxide))) {
            if (Util.checkAllergen(getActivity(), "sulphur_dioxide"))
                hasAllergens = true;

        }
    }
}
