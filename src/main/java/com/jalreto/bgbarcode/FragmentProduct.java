/*
 * Shows one product's details in a fragment, built from a JSON object that newInstance stores as
 * text in the fragment arguments. onCreateView binds the view fields first and then calls buildUI,
 * which parses the JSON and stops with a not-found message unless isPublic is true. For a public
 * product it adds allergen icons to the horizontal row through buildAllergenUI and builds an HTML
 * string of labelled fields. setTextViewHTML then turns that string into spans and swaps each link
 * for a ClickableSpan that opens a browser, mail app or dialer. The view fields are shared by
 * these methods, so they must be bound before buildUI runs.
 */
package com.jalreto.bgbarcode;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProduct extends Fragment {

    /**
     * Receives the rendered product HTML. onCreateView also tags it with the page position.
     */
    private TextView content;
    /**
     * Gets the not-found text whenever parsing fails, the product isn't public, or a field can't
     * be read.
     */
    private TextView error_msg;
    /**
     * Set visible by buildAllergenUI only when the icon row has at least one child afterwards.
     */
    private HorizontalScrollView scroller;
    /**
     * Row that buildAllergenUI adds one inflated ImageView to for each recognised allergen.
     */
    private LinearLayout scroller_content;

    /**
     * Fragment needs a public no-argument constructor so the framework can re-create it. Data
     * arrives only through the arguments Bundle that newInstance sets.
     */
    public FragmentProduct() {
    	
    }
    
    /**
     * A Bundle can't hold a JSONObject, so both objects are stored as JSON text and parsed again
     * in buildUI. ob must be non-null because toString is called on it directly. The allergens
     * entry is written only when jo_allergens is non-null.
     */
    public static FragmentProduct newInstance(int pos, JSONObject ob, JSONObject jo_allergens) {
    	FragmentProduct fragment = new FragmentProduct();
        Bundle b = new Bundle();
        b.putInt("pos", pos);
        if (jo_allergens != null)
            b.putString("allergens", jo_allergens.toString());
        b.putString("fragment_data", ob.toString());
        fragment.setArguments(b);
        return fragment;
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached to the container by the
        // fragment machinery, not here.
        View view = inflater.inflate(R.layout.fragment_text_data, container, false);

        // These lookups must come before buildUI, which writes to error_msg, content and the
        // scroller fields.
        content = (TextView) view.findViewById(R.id.content);
        error_msg = (TextView) view.findViewById(R.id.error_msg);
        scroller = (HorizontalScrollView) view.findViewById(R.id.scroller);
        scroller_content = (LinearLayout) view.findViewById(R.id.scroller_content);

        Bundle bundle = getArguments();
        // Both keys are required. Without them the inflated layout is returned unfilled and no
        // error text is set.
        if (bundle != null && bundle.containsKey("pos") && bundle.containsKey("fragment_data")) {
            int pos = bundle.getInt("pos");
            String fragment_data = bundle.getString("fragment_data");
            buildUI(fragment_data, content);
            // Gives each page's content view its own tag, e.g. pos 3 yields "VP3".
            content.setTag("VP"+pos);
        }

        return view;
    }

    /**
     * An empty prod_public string marks a public product; "private" marks everything else,
     * including a missing isPublic key. The outer catch handles a bad JSON string, a non-boolean
     * isPublic and a malformed additionalInfo. In each case only the not-found text is shown.
     */
    private void buildUI(String fragment_data, TextView view) {
        try {
            JSONObject jo_data = new JSONObject(fragment_data);

            String prod_public = "";
            if (jo_data.has("isPublic")) {
                prod_public = (jo_data.getBoolean("isPublic"))? "" : "private";
            } else {
                prod_public = "private";
            }

            if (prod_public.equals("")) {
                // A JSON null read through getString comes back as the text "null", which is why
                // that value is excluded. If additionalInfo is present but isn't an object,
                // getJSONObject throws to the outer catch and no product text is shown at all.
                if (jo_data.has("additionalInfo") && !jo_data.getString("additionalInfo").equals("null")) {
                    JSONObject jo = jo_data.getJSONObject("additionalInfo");
                    if (jo.has("allergens"))
                        buildAllergenUI(jo.getJSONArray("allergens"), scroller, scroller_content);
                }
                StringBuilder sb = new StringBuilder("");
                Resources res = getResources();
                try {
                    Log.e("FRG","JSON: "+jo_data);
                    if (jo_data.keys().hasNext()) {
                        // The header is only added when productGTIN is present, even if that value
                        // is later found empty.
                        sb.append("<br>");
                        if (jo_data.has("productGTIN")) {
                            sb.append("<big><b>"+ res.getString(R.string.gen_product_info)+"</b></big><br><br>");
                        }

                        // The literal string "null" is treated as an empty value throughout
                        if (jo_data.has("productGTIN")) {
                            // Each field follows this pattern: read as a string, map "null" to
                            // empty, skip empty values, else append a grey label and the value.
                            // The value passes through TextUtils.htmlEncode so characters such as
                            // < or & show as text instead of being read as markup by
                            // Html.fromHtml.
                            String productGTIN = jo_data.getString("productGTIN");
                            productGTIN = (productGTIN.equals("null"))? "" : productGTIN;
                            if (!productGTIN.equals(""))
                                sb.append("<font color=\"#6a6767\">"+res.getString(R.string.lbl_gtin)+"</font>: " + TextUtils.htmlEncode(productGTIN) + "<br><br>");
                        }

                        // gln takes priority. brandGLN is shown under the same label only when gln
                        // is missing, "null" or empty. For example, gln "" with brandGLN "123"
                        // shows 123, while gln "456" hides brandGLN entirely.
                        if (jo_data.has("gln")) {
                            String gln = jo_data.getString("gln");
                            gln = (gln.equals("null"))? "" : gln;
                            if (!gln.equals("")) {
                                sb.append("<font color=\"#6a6767\">"+res.getString(R.string.lbl_gln2)+"</font>: " + TextUtils.htmlEncode(gln) + "<br><br>");
                            } else {
                                if (jo_data.has("brandGLN")) {
                                    String brandGLN = jo_data.getString("brandGLN");
                                    brandGLN = (brandGLN.equals("null"))? "" : brandGLN;
                                    if (!brandGLN.equals(""))
                                        sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_gln2) + "</font>: " + TextUtils.htmlEncode(brandGLN) + "<br><br>");
                                }
                            }
                        } else {
                            // Same fallback for the case where the gln key is absent, so at most
                            // one GLN line is written.
                            if (jo_data.has("brandGLN")) {
                                String brandGLN = jo_data.getString("brandGLN");
                                brandGLN = (brandGLN.equals("null"))? "" : brandGLN;
                                if (!brandGLN.equals(""))
                                    sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_gln2) + "</font>: " + TextUtils.htmlEncode(brandGLN) + "<br><br>");
                            }
                        }

                        if (jo_data.has("name")) {
                            String name = jo_data.getString("name");
                            name = (name.equals("null"))? "" : name;
                            if (!name.equals(""))
                                sb.append("<font color=\"#6a6767\">"+res.getString(R.string.lbl_product_name)+"</font>: " + TextUtils.htmlEncode(name) + "<br><br>");
                        }

                        if (jo_data.has("brandName")) {
                            String brandName = jo_data.getString("brandName");
                            brandName = (brandName.equals("null"))? "" : brandName;
                            if (!brandName.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_brand_name) + "</font>: " + TextUtils.htmlEncode(brandName) + "<br><br>");
                        }

                        // brandOwner falls back to brandName under the owner label. When the owner
                        // is empty, a non-empty brandName therefore appears twice, once under each
                        // label.
                        if (jo_data.has("brandOwner")) {
                            String brandOwner = jo_data.getString("brandOwner");
                            brandOwner = (brandOwner.equals("null"))? "" : brandOwner;
                            if (!brandOwner.equals("")) {
                                sb.append("<font color=\"#6a6767\">"+res.getString(R.string.lbl_brand_owner)+"</font>: " + TextUtils.htmlEncode(brandOwner) + "<br><br>");
                            } else {
                                if (jo_data.has("brandName")) {
                                    String brandName = jo_data.getString("brandName");
                                    brandName = (brandName.equals("null"))? "" : brandName;
                                    if (!brandName.equals(""))
                                        sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_brand_owner) + "</font>: " + TextUtils.htmlEncode(brandName) + "<br><br>");
                                }
                            }
                        }

                        if (jo_data.has("manufacturer")) {
                            String manufacturer = jo_data.getString("manufacturer");
                            manufacturer = (manufacturer.equals("null"))? "" : manufacturer;
                            if (!manufacturer.equals(""))
                                sb.append("<font color=\"#6a6767\">"+res.getString(R.string.lbl_manufacturer)+"</font>: " + TextUtils.htmlEncode(manufacturer) + "<br><br>");
                        }

                        if (jo_data.has("distributor")) {
                            String distributor = jo_data.getString("distributor");
                            distributor = (distributor.equals("null"))? "" : distributor;
                            if (!distributor.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_distributor) + "</font>: " + TextUtils.htmlEncode(distributor) + "<br><br>");
                        }

                        if (jo_data.has("countryOfOrigin")) {
                            String countryOfOrigin = jo_data.getString("countryOfOrigin");
                            countryOfOrigin = (countryOfOrigin.equals("null"))? "" : countryOfOrigin;
                            if (!countryOfOrigin.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_country_origin) + "</font>: " + TextUtils.htmlEncode(countryOfOrigin) + "<br><br>");
                        }

                        // The value is read as a string and parsed again, so it works whether the
                        // key holds a JSON array or a string containing one. Entries are joined
                        // with ", ", e.g. ["DE","AT"] gives "DE, AT". Empty entries are left out,
                        // and the label is written in front of the first entry shown.
                        if (jo_data.has("targetMarkets") && !jo_data.getString("targetMarkets").equals("null")) {
                            // If the value isn't a valid JSON array, the JSONException goes to the
                            // inner catch and all text built so far is dropped in favour of the
                            // not-found message.
                            JSONArray array = new JSONArray(jo_data.getString("targetMarkets"));
                            // Recording the length before the loop lets the first non-empty entry
                            // get the label and later ones get a comma separator.
                            int start = sb.length();
                            for (int i=0; i<array.length(); i++) {
                                String str = array.getString(i);
                                str = (str.equals("null"))?"":str;
                                if (!str.equals("")) {
                                    if (sb.length() != start)
                                        sb.append(", ");
                                    else
                                        sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_target_market) + "</font>: ");
                                    sb.append(TextUtils.htmlEncode(str));
                                }
                            }
                            // The line breaks are added even when every entry was empty, which
                            // leaves a blank gap with no label.
                            sb.append("<br><br>");
                        }

                        // The value and unit are joined with a space, e.g. "500" and "g" give "500
                        // g". A unit without a value shows nothing, and a value without a unit
                        // keeps a trailing space.
                        if (jo_data.has("netContentValue")) {
                            String netContentValue = jo_data.getString("netContentValue");
                            netContentValue = (netContentValue.equals("null")) ? "" : netContentValue;
                            String netContentMeasurement = "";
                            if (jo_data.has("netContentMeasurement")) {
                                netContentMeasurement = jo_data.getString("netContentMeasurement");
                                netContentMeasurement = (netContentMeasurement.equals("null")) ? "" : netContentMeasurement;
                            }
                            if (!netContentValue.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_net_value) + "</font>: " + TextUtils.htmlEncode(netContentValue) + " " + TextUtils.htmlEncode(netContentMeasurement) + "<br><br>");
                        }

                        if (jo_data.has("content")) {
                            // This local variable shadows the field content inside this block, so
                            // the TextView is not reachable here under that name.
                            String content = jo_data.getString("content");
                            content = (content.equals("null"))? "" : content;
                            if (!content.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_contents) + "</font>: " + TextUtils.htmlEncode(content) + "<br><br>");
                        }

                        if (jo_data.has("description")) {
                            String description = jo_data.getString("description");
                            description = (description.equals("null"))? "" : description;
                            if (!description.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_description) + "</font>: " + TextUtils.htmlEncode(description) + "<br><br>");
                        }

                        if (jo_data.has("usageInstructions")) {
                            String usageInstructions = jo_data.getString("usageInstructions");
                            usageInstructions = (usageInstructions.equals("null"))? "" : usageInstructions;
                            if (!usageInstructions.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_manual) + "</font>: " + TextUtils.htmlEncode(usageInstructions) + "<br><br>");
                        }

                        if (jo_data.has("storageInstructions")) {
                            String storageInstructions = jo_data.getString("storageInstructions");
                            storageInstructions = (storageInstructions.equals("null"))? "" : storageInstructions;
                            if (!storageInstructions.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_storage) + "</font>: " + TextUtils.htmlEncode(storageInstructions) + "<br><br>");
                        }

                        if (jo_data.has("additionalInformation")) {
                            String additionalInformation = jo_data.getString("additionalInformation");
                            additionalInformation = (additionalInformation.equals("null"))? "" : additionalInformation;
                            if (!additionalInformation.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_additional_particulars) + "</font>: " + TextUtils.htmlEncode(additionalInformation) + "<br><br>");
                        }

                        // The anchor becomes a URLSpan in Html.fromHtml, and setTextViewHTML later
                        // replaces it with a ClickableSpan that decides what a tap opens.
                        if (jo_data.has("informationLinkUrl")) {
                            String informationLinkUrl = jo_data.getString("informationLinkUrl");
                            informationLinkUrl = (informationLinkUrl.equals("null"))? "" : informationLinkUrl;
                            Log.i("tag: ", "url:"+informationLinkUrl);
                            if (!informationLinkUrl.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_product_url) + "</font>: <a href=\"" + TextUtils.htmlEncode(informationLinkUrl) + "\">" + TextUtils.htmlEncode(informationLinkUrl) + "</a><br><br>");
                        }

                        // The message key is shown under the packaging type-and-material label,
                        // while announcement below is shown under the message label.
                        if (jo_data.has("message")) {
                            String message = jo_data.getString("message");
                            message = (message.equals("null"))? "" : message;
                            if (!message.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_type_and_material_of_packaging) + "</font>: " + TextUtils.htmlEncode(message) + "<br><br>");
                        }

                        if (jo_data.has("announcement")) {
                            String announcement = jo_data.getString("announcement");
                            announcement = (announcement.equals("null"))? "" : announcement;
                            if (!announcement.equals(""))
                                sb.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_message) + "</font>: " + TextUtils.htmlEncode(announcement) + "<br><br>");
                        }
                        // The small footer is reached only when every field read succeeded. Any
                        // exception skips it along with the rest of the text.
                        sb.append("<br>")
                                .append("<small>"+getResources().getString(R.string.responsibility) + "</small>")
                                .append("<br>");
                    } else {
                        throw new JSONException("Empty JSONObject");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error_msg.setText(R.string.error_not_found);
                    return;
                }
                // LinkMovementMethod is what routes taps to the ClickableSpans. Without it the
                // links would draw but not respond.
                view.setMovementMethod(LinkMovementMethod.getInstance());
                setTextViewHTML(view,sb.toString());
            }
            else {
                // Private or unflagged products show only the error text. buildAllergenUI is not
                // reached on this path.
                error_msg.setText(R.string.error_not_found);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error_msg.setText(R.string.error_not_found);
        }
    }

    /**
     * Allergen names are matched against the app's string resources, so an icon appears only when
     * the data uses exactly the text of the current resource strings. Unmatched names add nothing.
     * The blue drawable is used when Util.checkAllergen returns true for the key, and the black
     * one otherwise. The broad catch keeps any failure, such as a null activity, from reaching
     * buildUI, but it stops adding icons at the failing entry.
     */
    private void buildAllergenUI(JSONArray jsonArray, HorizontalScrollView root_scroller, LinearLayout root_view) {
        try {
            // The inflater is taken from the hosting activity, so this needs the fragment to be
            // attached. Otherwise getActivity returns null and the call fails into the catch.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // An empty array skips everything, including the visibility change, so the row keeps
            // whatever visibility the layout gives it.
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A non-object entry is skipped. A missing name adds no icon, and a missing
                    // level reads as 0.
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        String allergen_name = jsonObject.optString("allergenName");
                        int levelOfContainmentCodeId = jsonObject.optInt("levelOfContainmentCodeId");
                        // Entries with code 2 get no icon. Any other value gets one, including the
                        // 0 that a missing key reads as.
                        if (levelOfContainmentCodeId != 2) {
                            if (allergen_name.equals(getResources().getString(R.string.allergens_soybeans))) {
                                // Each branch inflates without attaching and then calls addView,
                                // so every matching entry adds its own icon. Duplicate names in
                                // the array give duplicate icons.
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "soybeans"))
                                    image.setImageResource(R.drawable.soybeans_blue);
                                else
                                    image.setImageResource(R.drawable.soybeans_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_eggs))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "eggs"))
                                    image.setImageResource(R.drawable.eggs_blue);
                                else
                                    image.setImageResource(R.drawable.eggs_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_gluten))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "gluten"))
                                    image.setImageResource(R.drawable.gluten_blue);
                                else
                                    image.setImageResource(R.drawable.gluten_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_celery))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "celery"))
                                    image.setImageResource(R.drawable.celery_blue);
                                else
                                    image.setImageResource(R.drawable.celery_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_nuts))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "nuts"))
                                    image.setImageResource(R.drawable.nuts_blue);
                                else
                                    image.setImageResource(R.drawable.nuts_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_fish))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "fish"))
                                    image.setImageResource(R.drawable.fish_blue);
                                else
                                    image.setImageResource(R.drawable.fish_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_mustard))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "mustard"))
                                    image.setImageResource(R.drawable.mustard_blue);
                                else
                                    image.setImageResource(R.drawable.mustard_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_peanuts))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "peanuts"))
                                    image.setImageResource(R.drawable.peanuts_blue);
                                else
                                    image.setImageResource(R.drawable.peanuts_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_milk))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "milk"))
                                    image.setImageResource(R.drawable.milk_blue);
                                else
                                    image.setImageResource(R.drawable.milk_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_sesame))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "sesame"))
                                    image.setImageResource(R.drawable.sesame_blue);
                                else
                                    image.setImageResource(R.drawable.sesame_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_molluscs))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "molluscs"))
                                    image.setImageResource(R.drawable.molluscs_blue);
                                else
                                    image.setImageResource(R.drawable.molluscs_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_lupin))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "lupin"))
                                    image.setImageResource(R.drawable.lupin_blue);
                                else
                                    image.setImageResource(R.drawable.lupin_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_crustaceans))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "crustaceans"))
                                    image.setImageResource(R.drawable.crustaceans_blue);
                                else
                                    image.setImageResource(R.drawable.crustaceans_black);
                                root_view.addView(image);
                            } else if (allergen_name.equals(getResources().getString(R.string.allergens_sulphur_dioxide))) {
                                ImageView image = (ImageView) inflater.inflate(R.layout.item_allergen_image, root_view, false);
                                if (Util.checkAllergen(getActivity(), "sulphur_dioxide"))
                                    image.setImageResource(R.drawable.sulphur_dioxide_blue);
                                else
                                    image.setImageResource(R.drawable.sulphur_dioxide_black);
                                root_view.addView(image);
                            }
                        }
                    }
                }
                // The count covers every child of the row, so visibility depends on the row's
                // contents after this call rather than only on icons added in this call.
                if (root_view.getChildCount() > 0)
                    root_scroller.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Html.fromHtml gives an immutable sequence, so it is copied into a SpannableStringBuilder
     * before the URLSpans are swapped. The spans are collected into an array first, so removing
     * them inside the loop doesn't disturb the iteration.
     */
    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(final URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
    }

    /**
     * Start, end and flags are read before the original span is removed, because a removed span no
     * longer reports a position. The new span covers the same text with the same flags, and the
     * URLSpan is removed so only the ClickableSpan handles taps.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span){
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String url = span.getURL();
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // The scheme test is case-insensitive, so "HTTPS" also opens a browser. Anything
                // else is tested by substring: a URL containing "@" goes to a send-to intent, then
                // one containing "tel" goes to the dialer. A value with no scheme that contains
                // neither does nothing on tap.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(uri);
                    startActivity(i);
                } else if (url.contains("@")){
                    // The raw URL is used both as the intent data and as the EXTRA_EMAIL extra.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    intent.putExtra(Intent.EXTRA_EMAIL,url);
                    startActivity(intent);
                } else if (url.contains("tel")){
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    // Removing "tel:" and spaces and adding the prefix back gives a compact
                    // number, e.g. "tel:+1 555 0100" becomes "tel:+15550100".
                    url=url.replace("tel:","").replace(" ","");
                    dialIntent.setData(Uri.parse("tel:" + url));
                    startActivity(dialIntent);
                }
            }
            // Draws the link without an underline, in the blue_green colour. The colour lookup
            // uses getActivity, so it needs an attached fragment when the text is drawn.
            public void updateDrawState(TextPaint paint) {
                paint.setUnderlineText(false);
                paint.setColor(ContextCompat.getColor(getActivity(), R.color.blue_green));
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
    
}
