/*
 * Shows one page of a company's contact details, built from a JSON object. newInstance stores the
 * page number and the JSON text in the fragment's arguments. onCreateView reads them back and
 * passes the JSON to buildUI. buildUI turns the fields into an HTML string, escaping every value
 * taken from the JSON, and hands it to setTextViewHTML. setTextViewHTML parses the HTML into spans
 * and calls makeLinkClickable on each link, so taps open a browser, mail client or dialer.
 */
package com.jalreto.bgbarcode;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalreto.barcodes.activities.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOwner extends Fragment {

    /**
     * Set in onCreateView from the inflated layout and shadowed by buildUI's parameter of the same
     * name, which receives this same view.
     */
    private TextView content;

    // This method creates a new instance of the fragment,
    // providing the page number and page definition
    // as arguments.
    public static FragmentOwner newInstance(int pageNumber, JSONObject jsonObject) {
        FragmentOwner fragment = new FragmentOwner();
        Bundle arguments = new Bundle();
        // The keys "pos" and "fragment_data" must match the ones onCreateView checks; the JSON
        // travels as a string because a JSONObject cannot be put in a Bundle directly.
        arguments.putInt("pos", pageNumber);
        arguments.putString( "fragment_data", jsonObject.toString());
        fragment.setArguments(arguments);

        return fragment;
    }

    // This method inflates the main layout for the fragment
    // which contains a single text view.
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate( R.layout.fragment_text_data, container, false );
        content = view.findViewById( R.id.content );
        // Get arguments passed to the fragment: the page number and
        // page definition data for the fragment.
        // Make sure we have the necessary arguments.
        Bundle args = getArguments();

        // If either argument is missing, the view is returned without text or tag, leaving
        // whatever the layout defines.
        if( (args != null) && args.containsKey("pos") && args.containsKey( "fragment_data")){
            int pageNumber = args.getInt("pos");
            buildUI( args.getString( "fragment_data" ), content );
            // Tag the content view with its page position
            content.setTag("VP" + pageNumber);
        }

        return view;
    }

    private void buildUI( String json, TextView content ){
        try {

            // Any JSONException from here on, including a missing key inside "manager", skips
            // straight to the catch, and the text view never gets its text.
            JSONObject job = new JSONObject( json );

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            Resources res = getResources();

            // The content is assembled as an HTML string, not as spans; the builder is only used
            // for appending until toString below.
            stringBuilder.append("<br>");

            // Heading choice: a non-empty "manufacturer" wins. When "manufacturer" is present but
            // empty, only "brandOwner" is tried. "brandName" is reached only when "manufacturer"
            // is absent and "brandOwner" is absent or empty.
            if (job.has("manufacturer")) {
                String manufacturer = job.getString("manufacturer");
                // A JSON null read through getString shows up as the text "null", so that text is
                // treated as an empty value throughout this method.
                if (manufacturer.equals("null")) manufacturer = "";

                if (manufacturer.equals("")) {
                    if (job.has("brandOwner")) {
                        String brandOwner = job.getString("brandOwner");
                        if (brandOwner.equals("null")) brandOwner = "";
                        if (!brandOwner.equals("")) stringBuilder.append("<h3>" + TextUtils.htmlEncode(brandOwner) + "</h3>");
                    }
                } else {
                    stringBuilder.append("<h3>" + TextUtils.htmlEncode(manufacturer) + "</h3>");
                }
            } else if (job.has("brandOwner")) {
                String brandOwner = job.getString("brandOwner");
                if (brandOwner.equals("null")) brandOwner = "";

                if (!brandOwner.equals("")) {
                    stringBuilder.append("<h3>" + TextUtils.htmlEncode(brandOwner) + "</h3>");
                } else {
                    if (job.has("brandName")) {
                        String brandName = job.getString("brandName");
                        if (brandName.equals("null")) brandName = "";
                        if (!brandName.equals(""))
                            stringBuilder.append("<h3>" + TextUtils.htmlEncode(brandName) + "</h3>");
                    }
                }
            } else if (job.has("brandName")) {
                String brandName = job.getString("brandName");
                if (brandName.equals("null")) brandName = "";
                if (!brandName.equals(""))
                    stringBuilder.append("<h3>" + TextUtils.htmlEncode(brandName) + "</h3>");
            }

            // "manager" is read as text and parsed again, so it may be a nested object or a string
            // holding JSON; its "title", "name" and "position" keys are all required.
            if (job.has("manager") && !job.getString("manager").equals("null")) {
                JSONObject manager = new JSONObject(job.getString("manager"));
                String title = manager.getString("title");
                if (title.equals("null")) title = "";
                // Example: title "null" and name "Ivan" give "Ivan". When both are "null", the
                // trimmed result is "null" and the next line clears it, so no manager line is
                // shown.
                title = (title + " " + manager.getString("name")).trim();
                if (title.equals("null")) title = "";
                String pos = manager.getString("position");
                // A null position falls back to the localized manager label, but the line is shown
                // only when there is a name or title.
                if (pos.equals("null")) pos = res.getString(R.string.lbl_manager);
                if (!title.equals(""))
                    stringBuilder.append("<font color=\"#6a6767\">" + TextUtils.htmlEncode(pos) + "</font>: " + TextUtils.htmlEncode(title) + "<br><br>");
            }

            // Same fallback pattern as the heading: a present but empty "gln" falls back to
            // "brandGLN", and "brandGLN" is also used when "gln" is absent.
            if (job.has("gln")) {
                String gln = job.getString("gln");
                if (gln.equals("null")) gln = "";
                if (gln.equals("")) {
                    if (job.has("brandGLN")) {
                        String brandGln = job.getString("brandGLN");
                        if (brandGln.equals("null")) brandGln = "";
                        if (!brandGln.equals(""))
                            stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_gln) + "</font>: " + TextUtils.htmlEncode(brandGln) + "<br><br>");
                    }
                } else {
                    stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_gln) + "</font>: " + TextUtils.htmlEncode(gln) + "<br><br>");
                }
            } else if (job.has("brandGLN")) {
                String gln = job.getString("brandGLN");
                if (gln.equals("null")) gln = "";
                if (!gln.equals(""))
                    stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_gln) + "</font>: " + TextUtils.htmlEncode(gln) + "<br><br>");
            }

            if (job.has("brandMOL")) {
                String mol = job.getString("brandMOL");
                if (mol.equals("null")) mol = "";
                if (!mol.equals(""))
                    stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_mol) + "</font>: " + TextUtils.htmlEncode(mol) + "<br><br>");
            }

            // Address follows the same rule: "brandAddress" is used only when "address" is absent
            // or empty.
            if (job.has("address")) {
                String address = job.getString("address");
                if (address.equals("null")) address = "";
                if (address.equals("")) {
                    if (job.has("brandAddress")) {
                        String brandAddress = job.getString("brandAddress");
                        if (brandAddress.equals("null")) brandAddress = "";
                        if (!brandAddress.equals(""))
                            stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_address) + "</font>: " + TextUtils.htmlEncode(brandAddress) + "<br><br>");
                    }
                } else {
                    stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_address) + "</font>: " + TextUtils.htmlEncode(address) + "<br><br>");
                }
            } else if (job.has("brandAddress")) {
                String addr = job.getString("brandAddress");
                if (addr.equals("null")) addr = "";
                if (!addr.equals(""))
                    stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_address) + "</font>: " + TextUtils.htmlEncode(addr) + "<br><br>");
            }

            if (job.has("production")) {
                String prod = job.getString("production");
                if (prod.equals("null")) prod = "";
                if (!prod.equals(""))
                    stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_production) + "</font>: " + TextUtils.htmlEncode(prod) + "<br><br>");
            }

            if (job.has("phone")) {
                String phone = job.getString("phone");
                if (phone.equals("null")) phone = "";
                if (!phone.equals("")) {
                    String p = TextUtils.htmlEncode(phone);
                    // The escaped number is used as both the tel: target and the visible text, so
                    // the dialer branch in makeLinkClickable can later strip the prefix and
                    // spaces.
                    stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_phone) + "</font>: " + "<a href=\"tel:" + p + "\">" + p + "</a><br><br>");
                }
            }

            if (job.has("fax")) {
                String fax = job.getString("fax");
                if (fax.equals("null")) fax = "";
                if (!fax.equals(""))
                    stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_fax) + "</font>: " + "<a href=\"tel:" + TextUtils.htmlEncode(fax) + "\">" + TextUtils.htmlEncode(fax) + "</a><br><br>");
            }

            if (job.has("email")) {
                String email = job.getString("email");
                if (email.equals("null")) email = "";
                if (!email.equals("")) {
                    String e = TextUtils.htmlEncode(email);
                    // The mailto: link contains "@", which is what routes it to the mail branch of
                    // the click handler.
                    stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_email) + "</font>: " + "<a href=\"mailto:" + e + "\">" + e + "</a><br><br>");
                }
            }

            if (job.has("web")) {
                String web = job.getString("web");
                if (web.equals("null")) web = "";
                if (!web.equals("")) {
                    String w = TextUtils.htmlEncode(web);
                    // The web value becomes the link target unchanged; only values with an http or
                    // https scheme open the browser on click.
                    stringBuilder.append("<font color=\"#6a6767\">" + res.getString(R.string.lbl_web) + "</font>: " + "<a href=\"" + w + "\">" + w + "</a><br><br>");
                }
            }

            stringBuilder.append("<br>");
            stringBuilder.append("<br>");

            // The responsibility text comes from resources and is appended without escaping, so
            // any markup in that string is rendered.
            stringBuilder.append("<small>" + getResources().getString( R.string.responsibility) + "</small>");

            stringBuilder.append("<br>");

            // LinkMovementMethod is what lets the text view pass taps to the ClickableSpans added
            // in setTextViewHTML; without it the links are shown but do nothing.
            content.setMovementMethod(LinkMovementMethod.getInstance());

            setTextViewHTML(content, stringBuilder.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setTextViewHTML(TextView text, String html) {
        // Html.fromHtml turns each <a href> into a URLSpan over the link text and applies the
        // headings, colors and line breaks.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every URLSpan across the whole text, so each link is replaced before the text
        // is set.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
    }

    // Replaces a URLSpan with a ClickableSpan that opens the browser, mail client or dialer.
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The replacement keeps the original start, end and flags, so it covers exactly the same
        // characters.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        // The click handler routes on the URL itself. http/https opens the browser. Anything else
        // containing "@" goes to a mail client, and anything else starting with "tel:" goes to the
        // dialer. The "@" test runs first. Any other URL does nothing on click.
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String url = span.getURL();
                // getScheme returns null for a value with no scheme, such as a bare domain, so
                // that value goes on to the "@" and tel: checks.
                String scheme = Uri.parse(url).getScheme();
                if( "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    Intent browse = new Intent(Intent.ACTION_VIEW);
                    browse.setData(Uri.parse(url));
                    startActivity(browse);
                }else if( url.contains("@")){
                    Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.parse( url ));
                    // The whole URL, including the "mailto:" prefix, is passed as the address
                    // extra as well as the intent data.
                    intent.putExtra( Intent.EXTRA_EMAIL, url );
                    startActivity( intent );
                }else if( url.startsWith("tel:")){
                    Intent intent = new Intent( Intent.ACTION_DIAL );
                    // Removes every "tel:" and every space before re-adding one prefix, so "tel:02
                    // 123 456" dials "tel:02123456".
                    intent.setData(Uri.parse("tel:"+url.replace("tel:","").replace(" ","")));
                    startActivity(intent);
                }
            }

            public void updateDrawState(TextPaint ds) {
                // Links are drawn without underline and in the app's blue_green color instead of
                // the default link style.
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(getActivity(), R.color.blue_green));
            }

        };
        strBuilder.setSpan(clickable, start, end, flags);
        // The original URLSpan is removed after the new span is set, so only this handler responds
        // to the tap and it does not also fire the URLSpan's default action.
        strBuilder.removeSpan(span);
    }
}
