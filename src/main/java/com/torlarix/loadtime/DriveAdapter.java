/*
 * Binds offer rows into the list and runs the purchase flow for one offer. Binding fills name,
 * price and logo; for the drive type it also fills commission and note, and it puts a list ad
 * under every fifteenth row. The buy button opens a full-height bottom sheet where the user types
 * a mobile number. A text watcher keeps selectedOperator in step with the number's first three
 * characters, and confirm only proceeds when that matches the offer's operator. sendRequest then
 * posts the recharge, guarded by a two-second click window and the isProcessing flag, and on
 * success it closes the sheet and finishes the hosting activity.
 */
package com.torlarix.loadtime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveAdapter
        extends RecyclerView.Adapter<DriveAdapter.ViewHolder> {

    /**
     * The same list object the activity appends to. The adapter only reads it.
     */
    private List<DriveModel> list;
    private Context context;
    private String userId, userKey;
    /**
     * Operator name derived from the number typed in the open popup. It is shared by every popup
     * this adapter opens, and it is "Unknown" for fewer than three characters or an unlisted
     * prefix.
     */
    private String selectedOperator = "Unknown";
    /**
     * True from the moment a recharge post passes the guards until its reply or error arrives. A
     * confirm in between is dropped.
     */
    private boolean isProcessing = false;
    /**
     * elapsedRealtime of the last confirm that passed the two-second window in sendRequest.
     */
    private long lastClickTime = 0;

    /**
     * Sent as recharge_offer_type with each recharge.
     */
    private String pageType;
    private String offer_id;

    public DriveAdapter(
            List<DriveModel> list,
            Context context,
            String userId,
            String userKey, String pageType
    ) {

        this.list = list;
        this.context = context;
        this.userId = userId;
        this.userKey = userKey;
        this.pageType = pageType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {

        View v =
                LayoutInflater.from(context)
                        .inflate(
                                R.layout.item_drive,
                                parent,
                                false
                        );

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(
            @NonNull ViewHolder h,
            int p
    ) {

        DriveModel m =
                list.get(p);

        h.tvName.setText(m.getName());

        h.tvPrice.setText(m.getPrice());

        // The logo follows the operator string of the row, matched by setLogo.
        setLogo(
                h.imgOp,
                m.getOperator()
        );

        /*
         BUTTON CLICK
         */

        h.btnBuy.setOnClickListener(v ->

                showFullPopup(m)
        );
         offer_id = m.getId();
        // Commission and note rows show only when the type is "drive", in any case. Both are
        // hidden otherwise, which also clears what a reused row view showed before.
        if (m.getType().equalsIgnoreCase("drive")) {
            h.tvcomm.setVisibility(View.VISIBLE);
            h.tvOfferCommission.setText(m.getComm());
            // An empty note hides the note view instead of leaving a blank line.
            if (m.getNote().equalsIgnoreCase("")) {
                h.tvOffernote.setVisibility(View.GONE);
            } else {
                h.tvOffernote.setVisibility(View.VISIBLE);
                h.tvOffernote.setText(m.getNote());
            }

        } else {
            h.tvcomm.setVisibility(View.GONE);
            h.tvOffernote.setVisibility(View.GONE);
        }

        // ---------------- NATIVE AD LOGIC ----------------

        h.nativeAdContainer.removeAllViews();

        // Row views are reused, so any ad from an earlier position is removed and hidden before
        // this position decides again.
        h.nativeAdContainer.setVisibility(View.GONE);

        // An ad goes under every fifteenth row, at positions 14, 29, 44 and so on, since (14 + 1)
        // % 15 is 0.
        if (p > 0 && (p + 1) % 15 == 0) {

            h.nativeAdContainer.setVisibility(View.VISIBLE);

            // Ads come from the host activity. A context that is not a BaseActivity leaves the
            // container visible but empty.
            if (context instanceof BaseActivity) {

                ((BaseActivity) context)
                        .showBannerListAd(
                                "drive_native_ad",
                                h.nativeAdContainer
                        );
            }

        } else {

            h.nativeAdContainer.setVisibility(View.GONE);
        }
    }

    /*
     FULL POPUP DIALOG
     */

    private void showFullPopup(
            DriveModel m
    ) {

        // Each tap builds a new sheet from the tapped row's model, so the popup always shows the
        // offer that was tapped.
        BottomSheetDialog dialog =
                new BottomSheetDialog(context);

        View v =
                LayoutInflater.from(context)
                        .inflate(
                                R.layout.layout_recharge_popup,
                                null
                        );

        dialog.setContentView(v);

        /*
         BANNER AD
         */
        FrameLayout bannerContainer =
                v.findViewById(R.id.banner_container);

        // The banner is filled only when the host is a BaseActivity.
        if (context instanceof BaseActivity) {

            ((BaseActivity) context)
                    .showBannerAd(
                            "drive_banner",
                            bannerContainer
                    );
        }
        // Looks up the sheet's container by the material library's id, so the sheet opens fully
        // expanded at full height instead of stopping at its peek height.
        FrameLayout sheet =
                dialog.findViewById(
                        com.google.android.material.R.id.design_bottom_sheet
                );

        if (sheet != null) {

            BottomSheetBehavior<FrameLayout> behavior =
                    BottomSheetBehavior.from(sheet);

            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            ViewGroup.LayoutParams params =
                    sheet.getLayoutParams();

            params.height =
                    ViewGroup.LayoutParams.MATCH_PARENT;
        }

        EditText etMobile =
                v.findViewById(R.id.etPopMobile);

        Button btnConfirm =
                v.findViewById(R.id.btnPopConfirm);

        ProgressBar pb =
                v.findViewById(R.id.popProgress);

        ImageView back =
                v.findViewById(R.id.btnPopupBack);

        TextView orName = v.findViewById(R.id.orName);
        TextView offerCommission = v.findViewById(R.id.offerCommission);
        TextView offerPrice = v.findViewById(R.id.offerPrice);
        TextView orPrice = v.findViewById(R.id.orPrice);
        ImageView orImg = v.findViewById(R.id.orImg);
        setLogo(orImg, m.getOperator());

        orName.setText(m.getName());
        offerCommission.setText("Offer Commission - "+m.getComm());
        offerPrice.setText("Price - "+m.getPrice());

        /*
         PAYABLE AMOUNT (PRICE - COMMISSION)
         */

        if (m != null) {
            // The payable amount is price minus commission, shown with two decimals. Example:
            // "100" and "2.5" show 97.50. This display uses the phone's default locale, while the
            // posted amount uses Locale.US.
            try {
                double price = Double.parseDouble(m.getPrice());
                double comm = Double.parseDouble(m.getComm());
                double finalPrice = price - comm;
                orPrice.setText(String.format("%.2f", finalPrice));
            } catch (NumberFormatException e) {
                orPrice.setText("0"); // Handle parsing errors
                e.printStackTrace();
            }
        }

        /*
         REAL TIME OPERATOR DETECT
         */

        etMobile.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after
                    ) {}

                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {

                        // Runs on every edit, and only the first three characters count. Example:
                        // a number starting "017" is looked up as "017".
                        String num = s.toString();

                        if (num.length() >= 3) {

                            String code =
                                    num.substring(0, 3);

                            updateOperatorData(code);

                        } else {

                            // Fewer than three characters resets the operator, so deleting back to
                            // two characters makes confirm fail the operator check.
                            selectedOperator =
                                    "Unknown";
                        }
                    }

                    @Override
                    public void afterTextChanged(
                            Editable s
                    ) {}
                });

        back.setOnClickListener(v1 ->

                dialog.dismiss());

        /*
         CONFIRM BUTTON
         */

        btnConfirm.setOnClickListener(v1 -> {

            String mobile =
                    etMobile
                            .getText()
                            .toString();

            // Exactly 11 characters are required. The content is not otherwise checked here.
            if (mobile.length() != 11) {

                Toast.makeText(
                        context,
                        "সঠিক মোবাইল নম্বর দিন",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            /*
             OPERATOR VALIDATION
             */

            if (!selectedOperator
                    .equals(m.getOperator())) {

                // The prefix-derived name must equal the offer's operator string exactly, case
                // included, so the names in updateOperatorData have to match what the server
                // sends.
                Toast.makeText(
                        context,
                        "সঠিক "
                                + m.getOperator()
                                + " মোবাইল নম্বর দিন",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            /*
             SEND REQUEST
             */

            btnConfirm
                    .setVisibility(
                            View.INVISIBLE
                    );

            // The button is hidden and the spinner shown before sendRequest, which restores both
            // if it drops the click.
            pb.setVisibility(
                    View.VISIBLE
            );

            sendRequest(
                    mobile,
                    m,
                    dialog,
                    btnConfirm,
                    pb
            );
        });

        dialog.show();
    }

    /*
     OPERATOR CODE UPDATE
     */

    private void updateOperatorData(
            String pref
    ) {

        // Maps a three-digit prefix to an operator name. Several prefixes can share one name, and
        // any other prefix gives "Unknown".
        switch (pref) {

            case "018":

                selectedOperator =
                        "Robi";

                break;

            case "017":
            case "013":

                selectedOperator =
                        "Grameenphone";

                break;

            case "014":
            case "019":

                selectedOperator =
                        "Banglalink";

                break;

            case "015":

                selectedOperator =
                        "Teletalk";

                break;

            case "016":

                selectedOperator =
                        "Airtel";

                break;

            default:

                selectedOperator =
                        "Unknown";

                break;
        }
    }

    /*
     RECHARGE REQUEST
     */

    private void sendRequest(
            String mob,
            DriveModel m,
            Dialog dialog,
            Button btn,
            ProgressBar pb
    ) {

        /*
         DOUBLE CLICK PROTECTION
         */

        // An ignored confirm gives the popup back its button, which the confirm listener hid.
        if (SystemClock.elapsedRealtime()
                - lastClickTime < 2000) {

            btn.setVisibility(View.VISIBLE);

            pb.setVisibility(View.GONE);

            return;
        }

        // Stamped before the isProcessing check, so a tap within two seconds of any tap that got
        // this far is dropped, even if the first request has already ended.
        lastClickTime =
                SystemClock.elapsedRealtime();

        // Synchronized on the adapter so the check and the set of isProcessing happen as one step.
        synchronized (this) {

            if (isProcessing) {

                btn.setVisibility(View.VISIBLE);

                pb.setVisibility(View.GONE);

                return;
            }

            isProcessing = true;
        }

        // Hidden and disabled until the reply or error handler puts the button back.
        btn.setVisibility(View.GONE);

        pb.setVisibility(View.VISIBLE);

        btn.setEnabled(false);

        String url =
                context.getString(
                        R.string.server_api_url
                )
                        + "?page=recharge_offer";

        StringRequest request =
                new StringRequest(

                        Request.Method.POST,

                        url,

                        response -> {

                            // Cleared first so that the user can retry after any reply, whether it
                            // succeeded or not.
                            isProcessing = false;

                            btn.setVisibility(View.VISIBLE);

                            pb.setVisibility(View.GONE);

                            btn.setEnabled(true);

                            try {

                                JSONObject json =
                                        new JSONObject(response);

                                // Shows the server's message, or "Request Processed" when the
                                // reply has none.
                                Toast.makeText(
                                        context,
                                        json.optString(
                                                "message",
                                                "Request Processed"
                                        ),
                                        Toast.LENGTH_SHORT
                                ).show();

                                // Only status "success" closes the sheet and leaves the screen.
                                // Any other status keeps the sheet open for another try.
                                if (json.optString("status")
                                        .equals("success")) {

                                    if (dialog != null
                                            && dialog.isShowing()) {

                                        dialog.dismiss();
                                    }

                                    // A BaseActivity host shows an interstitial and then finishes
                                    // through showAdAndFinish. Any other Activity just finishes.
                                    if (context instanceof BaseActivity) {

                                        ((BaseActivity) context)
                                                .showAdAndFinish(
                                                        "success_interstitial",
                                                        true
                                                );

                                    } else {

                                        if (context instanceof Activity) {

                                            ((Activity) context).finish();
                                        }
                                    }
                                }

                            } catch (JSONException e) {

                                e.printStackTrace();

                                Toast.makeText(
                                        context,
                                        "রেসপন্স ফরম্যাট ভুল!",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        },

                        error -> {

                            // Same UI restore as the reply path, so the sheet stays usable after a
                            // timeout or an HTTP error.
                            isProcessing = false;

                            btn.setVisibility(View.VISIBLE);

                            pb.setVisibility(View.GONE);

                            btn.setEnabled(true);

                            Log.d("EEEE", String.valueOf(error));

                            Toast.makeText(
                                    context,
                                    "Network Error! Please try again.",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                ) {

                    // Volley calls this when it builds the POST body. It sends the session ids,
                    // the mobile number and the offer's amount, operator, name, type and id.
                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> p =
                                new HashMap<>();

                        p.put(
                                "user_id",
                                userId
                        );

                        p.put(
                                "user_key",
                                userKey
                        );

                        p.put(
                                "recharge_offer_mobile",
                                mob
                        );

                        // The amount is computed the same way as the popup's payable figure, so
                        // 100 and 2.5 send "97.50", with ASCII digits and a dot whatever the
                        // phone's language. Unparsable values send "0.00".
                        if (m != null) {
                            try {

                                double price =
                                        Double.parseDouble(m.getPrice());

                                double commission =
                                        Double.parseDouble(m.getComm());

                                double finalAmount =
                                        price - commission;

                                String finalAmountStr =
                                        String.format(Locale.US, "%.2f", finalAmount);

                                p.put(
                                        "recharge_offer_amount",
                                        finalAmountStr
                                );

                            } catch (NumberFormatException
                                     | NullPointerException e) {

                                // FALLBACK
                                p.put(
                                        "recharge_offer_amount",
                                        "0.00"
                                );

                                e.printStackTrace();
                            }

                            p.put(
                                    "recharge_offer_operator",
                                    m.getOperator()
                            );

                            p.put(
                                    "recharge_offer_pack_name",
                                    m.getName()
                            );

                            p.put(
                                    "recharge_offer_type",
                                    pageType
                            );

                            p.put(
                                    "recharge_offer_id",
                                    m.getId()
                            );
                        }

                        return p;
                    }
                };

        // 30-second timeout with zero retries, so Volley does not send the recharge post a second
        // time after a slow reply.
        request.setRetryPolicy(

                new DefaultRetryPolicy(

                        30000,

                        0,

                        1.0f
                )
        );

        BaseActivity.requestQueue(context)
                .add(request);
    }

    /*
     OPERATOR LOGO
     */

    private void setLogo(
            ImageView img,
            String op
    ) {

        // Matches by lower-cased substring, so any casing or extra words around a name still find
        // the logo. No match leaves the ImageView as it was.
        String name =
                op.toLowerCase();

        if (name.contains("grameenphone")) {

            img.setImageResource(
                    R.drawable.gp_logo
            );

        } else if (
                name.contains("robi")
        ) {

            img.setImageResource(
                    R.drawable.robi_logo
            );

        } else if (
                name.contains("banglalink")
        ) {

            img.setImageResource(
                    R.drawable.bl_logo
            );

        } else if (
                name.contains("airtel")
        ) {

            img.setImageResource(
                    R.drawable.airtel_logo
            );

        } else if (
                name.contains("teletalk")
        ) {

            img.setImageResource(
                    R.drawable.teletalk_logo
            );
        }
    }

    @Override
    public int getItemCount() {

        return list.size();
    }

    /*
     VIEW HOLDER
     */

    public class ViewHolder
            extends RecyclerView.ViewHolder {

        TextView tvName,
                tvPrice;
        TextView tvOfferCommission,
                tvOffernote;

        ImageView imgOp;

        Button btnBuy;
        FrameLayout nativeAdContainer;
        LinearLayout tvcomm;


        /**
         * Looks up the row's views once, and every later bind of this holder reuses them.
         */
        public ViewHolder(@NonNull View v) {

            super(v);

            tvName =
                    v.findViewById(R.id.tvName);

            tvPrice =
                    v.findViewById(R.id.tvPrice);

            tvOfferCommission =
                    v.findViewById(R.id.tvOfferCommission);

            imgOp =
                    v.findViewById(R.id.imgOp);

            btnBuy =
                    v.findViewById(R.id.btnBuy);

            nativeAdContainer =
                    v.findViewById(
                            R.id.native_ad_container
                    );

            tvcomm =
                    v.findViewById(R.id.tvcomm);

            tvOffernote = v.findViewById(R.id.tvOffernote);
        }
    }
}
