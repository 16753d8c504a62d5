/*
 * Builds and saves a customer profile form. Attribute definitions and their choice lists are read
 * from local SQLite tables, and one labelled input per attribute is added to the layout. If a
 * profile was saved earlier, it is read from a local table to prefill the fields. On register, an
 * AsyncTask sends the name, the sex and each attribute's key and value as query parameters of a
 * GET request; when the server answers "ok", the task sets "isSet", fetches the stored profile
 * back from the server and replaces the local table with it. Widgets are tagged with their
 * attribute key, and that key links the definition list, the saved values and the request
 * parameters.
 */
package jp.welmetia.trendmake;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 顧客情報画面
 */
public class CustomerAttributeActivity extends AppBaseActivity {

    EditText nameText;
    RadioButton maleBtn;
    RadioButton femaleBtn;
    Spinner sexSpinner;
    /**
     * Parallel arrays of the saved profile read from tblAppManasysCustomerInfo; onCreate treats
     * index 0 as the name, index 1 as the sex and later indices as attributes, so all four must
     * keep the same length and order.
     */
    String[] customerAttributeValueArray;
    String[] customerAttributeTypeArray;
    String[] customerAttributeKeyArray;
    String[] customerAttributeNameArray;

    /**
     * Parallel arrays of attribute definitions filled by setAttributeArray; index i of each
     * describes the same attribute, and both the form widgets and the request parameters are built
     * in this order.
     */
    private String[] AttributeBaseIdArray;
    private String[] AttributeTypeArray;
    private String[] AttributeNameArray;
    private String[] AttributeKeyArray;
    /**
     * Choices of a single select attribute, overwritten by every setSelectOptionArray call, so
     * they are read only right after the call for the attribute in question.
     */
    private String[] OptionKeyArray;
    private String[] OptionValueArray;
    private String[] OptionNameArray;

    /**
     * Built by the register button and handed to executeCustomerUpdate; each map holds a "key"
     * entry with the attribute key and a "value" entry with the input.
     */
    ArrayList<HashMap<String,String>> inputPrmList;
    String name;
    /**
     * Sex key as text, taken from the selected spinner item on register; "0" is also the key of
     * the first sex choice.
     */
    String sex = "0";

    private InputMethodManager inputMethodManager;
    private LinearLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even if the first EditText takes
        // focus.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.customer_attribute);
        topicsInfoSetting(); //配信情報

        // Must run before the loop below, which reads the Attribute arrays it fills.
        setAttributeArray();

        // Clears "isFirst" in the "check_flag" file; the same file holds "isSet", which the update
        // task sets and which is read further down.
        SharedPreferences prefs = getSharedPreferences("check_flag", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isFirst", false);
        editor.commit();

        // mainLayout is the neutral focus target that the pickers and the touch handler move focus
        // to, taking it off the input fields.
        mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        LinearLayout attributeLayout = (LinearLayout)findViewById(R.id.attribute_layout);

        // Adds one label and one input per attribute, in definition order. Type "0" is free text,
        // "1" a spinner, "2" a month-day date and "3" a full date; any other type gets only its
        // label.
        for (int i=0; i<AttributeBaseIdArray.length; i++) {
            TextView textView = new TextView(this);
            textView.setText(AttributeNameArray[i]);
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setTextSize(16);
            attributeLayout.addView(textView);

            if (AttributeTypeArray[i].equals("0")) {
                EditText editText = new EditText(this);
                // The tag is the attribute key; the prefill code and the register handler find
                // this widget again through findViewWithTag.
                editText.setTag(AttributeKeyArray[i]);
                attributeLayout.addView(editText);

            } else if (AttributeTypeArray[i].equals("1")) {

                KeyValuePairArrayAdapter spinnerArrayAdapter = new KeyValuePairArrayAdapter(this,android.R.layout.simple_spinner_item);
                // Loads this attribute's choices into the Option fields just before the loop below
                // reads them.
                setSelectOptionArray(AttributeKeyArray[i]);

                for (int j=0; j<OptionKeyArray.length; j++) {
                    // Each choice becomes a KeyValuePair of its numeric value and its label; a row
                    // with value "3" and name "B" shows "B" and has key 3, so the option value
                    // must parse as an integer.
                    spinnerArrayAdapter.add(new KeyValuePair(Integer.parseInt(OptionValueArray[j]), OptionNameArray[j]));
                }
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // スピナーに設定
                Spinner spinner = new Spinner(this);
                spinner.setTag(AttributeKeyArray[i]);
                spinner.setAdapter(spinnerArrayAdapter);
                attributeLayout.addView(spinner);

            } else if (AttributeTypeArray[i].equals("2")) {
                EditText editText = new EditText(this);
                editText.setTag(AttributeKeyArray[i]);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // The picker opens when the field gains focus; both picker buttons hand
                        // focus back to mainLayout, so a later tap on the field fires this
                        // listener again.
                        if(hasFocus){
                            MDPickerDialog(view);
                        }
                    }
                });
                attributeLayout.addView(editText);

            } else if (AttributeTypeArray[i].equals("3")) {
                EditText editText = new EditText(this);
                editText.setTag(AttributeKeyArray[i]);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if(hasFocus){
                            YMDPickerDialog(view);
                        }
                    }
                });
                attributeLayout.addView(editText);
            }
        }

        nameText = (EditText)findViewById(R.id.name);
        sexSpinner = (Spinner)findViewById(R.id.sex);

        // Sex choices are keyed 0 and 1; the key of the selected choice becomes the "sex" request
        // parameter.
        KeyValuePairArrayAdapter spinnerArrayAdapter = new KeyValuePairArrayAdapter(this,android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.add(new KeyValuePair(0, "男性"));
        spinnerArrayAdapter.add(new KeyValuePair(1, "女性"));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // スピナーに設定
        sexSpinner.setAdapter(spinnerArrayAdapter);

        // Prefills only after a successful update has set "isSet"; until then the customer arrays
        // stay null and the block below is skipped.
        if (prefs.getBoolean("isSet", false)) {
            setCustomerInfo();
        }
        // The local table is empty when the last fetch of the saved profile failed.
        if (customerAttributeValueArray != null && customerAttributeValueArray.length > 1) {
            // The saved rows start with the name and the sex, as the task's fetch writes them;
            // this relies on the table returning rows in the order they were inserted.
            nameText.setText(customerAttributeValueArray[0]);
            // Integer.parseInt yields an int, so the adapter's getPosition(int) overload is used
            // and matches by key; a saved "1" selects position 1, the second choice.
            sexSpinner.setSelection(spinnerArrayAdapter.getPosition(Integer.parseInt(customerAttributeValueArray[1])));
            // From index 2 on, each saved attribute finds its widget by key tag and uses the type
            // stored with the saved value, not the type from the definition list.
            for (int i=2; i<customerAttributeKeyArray.length; i++) {
                EditText attributeEditText = new EditText(this);
                Spinner attributeSpinner;
                String attributeValue = new String();
                int valueType = Integer.parseInt(customerAttributeTypeArray[i]);
                String keyString = customerAttributeKeyArray[i];

                switch (valueType) {
                    case 0:
                        attributeEditText = (EditText)attributeLayout.findViewWithTag(keyString);
                        attributeValue = customerAttributeValueArray[i];
                        attributeEditText.setText(attributeValue);
                        break;
                    case 1:
                        attributeSpinner = (Spinner)attributeLayout.findViewWithTag(keyString);
                        // Each spinner was given a KeyValuePairArrayAdapter in the loop above, so
                        // the cast holds for spinners built there.
                        KeyValuePairArrayAdapter adapter = (KeyValuePairArrayAdapter)attributeSpinner.getAdapter();
                        attributeSpinner.setSelection(adapter.getPosition(Integer.parseInt(customerAttributeValueArray[i])));
                        break;
                    case 2:
                    case 3:
                        attributeEditText = (EditText)attributeLayout.findViewWithTag(keyString);
                        attributeValue = customerAttributeValueArray[i];
                        // These all-zero texts count as no date, so the field stays blank and its
                        // picker opens at the current month and day.
                        if (attributeValue.equals("0000-00-00") || attributeValue.equals("00-00")) {
                            attributeValue = "";
                        }
                        attributeEditText.setText(attributeValue);
                        break;
                }
            }

        }

        Button registerButton = (Button)this.findViewById(R.id.attribute_register);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name is trimmed, so a name made only of spaces counts as empty and is
                // rejected below.
                name = nameText.getText().toString().trim();
                KeyValuePair selectedItem = (KeyValuePair) sexSpinner.getSelectedItem();
                sex = selectedItem.getKey().toString();

                // A new list is built on every click, so values from earlier taps are not carried
                // over.
                inputPrmList = new ArrayList<HashMap<String,String>>();

                LinearLayout attributeLayout = (LinearLayout)findViewById(R.id.attribute_layout);
                HashMap<String, String> inputPrm;

                // Walks the same definition arrays that built the widgets, so keys and tags line
                // up; a type outside 0 to 3 has no input, and its key is sent with valueString
                // left as the new empty String.
                for (int i=0; i<AttributeBaseIdArray.length; i++) {
                    inputPrm = new HashMap<String, String>();

                    String keyString = AttributeKeyArray[i];
                    String valueString = new String();
                    int valueType = Integer.parseInt(AttributeTypeArray[i]);
                    Spinner attributeSpinner;
                    EditText attributeEditText;

                    switch (valueType) {
                        case 0:
                            attributeEditText = (EditText)attributeLayout.findViewWithTag(keyString);
                            valueString = attributeEditText.getText().toString().trim();
                            break;
                        case 1:
                            attributeSpinner = (Spinner)attributeLayout.findViewWithTag(keyString);
                            KeyValuePair selectedOption = (KeyValuePair) attributeSpinner.getSelectedItem();
                            // The numeric key of the chosen option is sent, not its label.
                            valueString = selectedOption.getKey().toString();
                            break;
                        case 2:
                        case 3:
                            attributeEditText = (EditText)attributeLayout.findViewWithTag(keyString);
                            valueString = attributeEditText.getText().toString().trim();
                            break;
                    }

                    inputPrm.put("key",keyString);
                    inputPrm.put("value",valueString);
                    inputPrmList.add(inputPrm);
                }

                // Only the name is checked; attribute values may be sent empty.
                if(name.equals("")){

                    String err_msg = getString(R.string.dialog_message_customer_no);
                    Toast.makeText(CustomerAttributeActivity.this, err_msg, Toast.LENGTH_LONG).show();
                }else{
                    // A confirmation dialog comes first; nothing is sent until the user presses
                    // OK.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomerAttributeActivity.this);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage(getString(R.string.dialog_message_customer));

                    final String dialog_ok = getString(R.string.dialog_ok);
                    String dialog_ng = getString(R.string.dialog_ng);
                    builder.setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Network state is checked only after the user confirms. With no
                            // active network, or with one that is not connected, the screen closes
                            // after the toast; the "!" and "!!" suffixes tell the two cases apart.
                            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo info = connectivity.getActiveNetworkInfo();
                            String err_msg = getString(R.string.no_network_message);

                            if (info == null) {
                                Toast.makeText(CustomerAttributeActivity.this, err_msg+"!", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                if(info.isConnected()){
                                    try {
                                        // The task keeps a reference to this list; a later
                                        // register click assigns a new list instead of changing
                                        // this one.
                                        new executeCustomerUpdate(name, sex, inputPrmList).execute();
                                    } catch (Exception e) {
                                        String error_message = getString(R.string.error_message);
                                        Toast.makeText(CustomerAttributeActivity.this, error_message, Toast.LENGTH_LONG).show();
                                        finish();
                                    }

                                }else{
                                    Toast.makeText(CustomerAttributeActivity.this, err_msg+"!!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            }
                        }
                    });
                    // Cancel only closes the confirmation, and the input stays on the form.
                    builder.setNegativeButton(dialog_ng, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.create().show();
                }
            }
        });

        Button backButtom = (Button)findViewById(R.id.back);
        backButtom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCallingActivity is null unless this screen was started for a result. In that
                // case the home screen is brought forward with CLEAR_TOP before finishing;
                // otherwise finishing returns to the caller.
                if (getCallingActivity() == null) {
                    Intent i = new Intent(CustomerAttributeActivity.this, HomeTopActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                CustomerAttributeActivity.this.finish();
            }
        });
    }

    /**
     * バックキーイベント
     */
    @Override
    public void onBackPressed() {
        // Uses the same navigation as the back button; super.onBackPressed is not called because
        // finish() closes the screen itself.
        if (getCallingActivity() == null) {
            Intent i = new Intent(CustomerAttributeActivity.this, HomeTopActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        CustomerAttributeActivity.this.finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the topics display each time the screen comes back to the front.
        topicsInfoSetting(); //配信情報
    }

    /**
     * 日付の設定(年月日)
     * @param v
     */
    private void YMDPickerDialog(final View v) {
        final EditText editText = (EditText)v;
        // The picker is wrapped in the Holo light dialog theme; with setCalendarViewShown(false)
        // only the spinners show.
        final DatePicker dp =  new DatePicker(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Existing text is parsed as yyyy-MM-dd to seed the picker. DatePicker months are 0-based,
        // so "1985-07-03" becomes init(1985, 6, 3).
        String currentDateString = editText.getText().toString();
        if (!currentDateString.equals("")) {
            String[] currentDate = currentDateString.split("-", 0);
            mYear = Integer.parseInt(currentDate[0]);
            mMonth = Integer.parseInt(currentDate[1])-1;
            mDay = Integer.parseInt(currentDate[2]);
        }
        dp.init(mYear, mMonth, mDay, null);

        dp.setCalendarViewShown(false);

        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dialog.setTitle("年月日を選択");
        dialog.setView(dp);

        String dialog_ok = getString(R.string.dialog_ok);
        String dialog_ng = getString(R.string.dialog_ng);
        dialog.setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Writes the date as yyyy-MM-dd with a two-digit month and day, the same form
                // parsed above; year 1985, month index 6 and day 3 give "1985-07-03".
                editText.setText(String.valueOf(dp.getYear()) + "-" + String.format("%02d",(dp.getMonth()+1)) + "-" + String.format("%02d",dp.getDayOfMonth()));
                // Moves focus off the field. Otherwise the field would keep focus, and a second
                // tap would not open the picker.
                mainLayout.requestFocus();
            }
        });

        dialog.setNegativeButton(dialog_ng, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainLayout.requestFocus();
            }
        });

        // The back key is consumed, so it cannot close the picker; the OK and cancel buttons close
        // it and move focus away.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }

                return false;
            }
        });

        dialog.create().show();
    }

    /**
     * 日付の設定(月日)
     * @param v
     */
    private void MDPickerDialog(final View v) {
        final EditText editText = (EditText)v;
        final DatePicker dp =  new DatePicker(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        Calendar calendar = Calendar.getInstance();
        // A leap year, so that February 29 can be picked and kept.
        int mYear = 2000;
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Text is expected as MM-dd. The year is hidden and only seeds the picker.
        String currentDateString = editText.getText().toString();
        if (!currentDateString.equals("")) {
            String[] currentDate = currentDateString.split("-", 0);
            // Month and day come from the MM-dd text; "02-29" gives month index 1 and day 29.
            mMonth = Integer.parseInt(currentDate[0])-1;
            mDay = Integer.parseInt(currentDate[1]);
        }

        dp.init(mYear, mMonth, mDay, null);

        dp.setCalendarViewShown(false);

        // Looks up the platform's own id for the year field of the picker so that field can be
        // hidden, leaving only month and day; getIdentifier returns 0 when no such id exists.
        int id = Resources.getSystem().getIdentifier("year", "id", "android");

        View yearView = dp.findViewById(id);
        yearView.setVisibility(View.GONE);

        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dialog.setTitle("日付を選択");
        dialog.setView(dp);

        String dialog_ok = getString(R.string.dialog_ok);
        String dialog_ng = getString(R.string.dialog_ng);
        dialog.setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Writes MM-dd with two digits each and drops the year; month index 1 and day 5
                // give "02-05".
                editText.setText(String.format("%02d", (dp.getMonth() + 1)) + "-" + String.format("%02d", dp.getDayOfMonth()));
                mainLayout.requestFocus();
            }
        });

        dialog.setNegativeButton(dialog_ng, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainLayout.requestFocus();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }

                return false;
            }
        });

        dialog.create().show();
    }

    /**
     * タッチイベント.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Activity.onTouchEvent runs for touches that no view consumed, so a tap on empty space
        // closes the keyboard and takes focus off the fields; returning false leaves the event
        // unconsumed.
        inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mainLayout.requestFocus();

        return false;
    }

    /**
     * 顧客情報を更新する
     */
    public class executeCustomerUpdate extends AsyncTask<String, Void, String>{

        /**
         * Shown from onPreExecute until onPostExecute or onCancelled dismisses it.
         */
        public ProgressDialog m_ProgressDialog = null;
        private String errorMessage = "";
        private String strName = "";
        private String strSex = "0";
        private ArrayList<HashMap<String,String>> strAttributeList;
        /**
         * Status from the update response; it stays "ng" unless the server answers "ok", and it
         * controls both the local refresh and the result toast.
         */
        private String customerStatus = "ng";
        /**
         * Filled by the task's setCustomerInfo and written to the local table in doInBackground;
         * the arrays are parallel, with the name and sex rows first.
         */
        private String[] customerAttributeKeyArray;
        private String[] customerAttributeValueArray;
        private String[] customerAttributeTypeArray;
        private String[] customerAttributeNameArray;

        /**
         * Takes the name, the sex key and the attribute list as the register handler prepared
         * them.
         */
        public executeCustomerUpdate(String paramName, String paramSex, ArrayList<HashMap<String,String>> paramList){
            strName = paramName;
            strSex = paramSex;
            strAttributeList = paramList;
        }

        @Override
        protected void onPreExecute() {
            m_ProgressDialog = new ProgressDialog(CustomerAttributeActivity.this);
            String loading_message = getString(R.string.loading_message);
            m_ProgressDialog.setMessage(loading_message);
            m_ProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends the update on the worker thread; the follow-up fetch and the database write
            // run only when the status is "ok".
            customerUpdate();

            if ("ok".equals(customerStatus)) {
                SharedPreferences prefs = getSharedPreferences("check_flag", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // "isSet" tells later openings of this screen that the local table holds a profile
                // to prefill.
                editor.putBoolean("isSet", true);
                editor.commit();

                // This call resolves to the task's own setCustomerInfo, which fetches the profile
                // from the server, not to the activity's database reader.
                setCustomerInfo();

                SQLiteDatabase db = SQLiteDBHelper.getInstance(CustomerAttributeActivity.this).getWritableDatabase();
                // Old rows are deleted before the fetched ones are inserted, so the table holds
                // the latest fetch in the order name, sex, then attributes.
                db.delete("tblAppManasysCustomerInfo", "", null);
                if(null != customerAttributeKeyArray){
                    for (int i=0; i<customerAttributeKeyArray.length; i++) {
                        ContentValues values = new ContentValues();
                        values.put("attribute_key", customerAttributeKeyArray[i]);
                        values.put("attribute_value", customerAttributeValueArray[i]);
                        values.put("attribute_type", customerAttributeTypeArray[i]);
                        values.put("attribute_name", customerAttributeNameArray[i]);
                        db.insert("tblAppManasysCustomerInfo", null, values);
                    }
                }
            }

            // The result is unused; onPostExecute reads customerStatus instead.
            return null;
        }

        @Override
        protected void onPostExecute(String sResultText) {
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }

            // On success the screen closes the same way as the back button. On failure it stays
            // open with the input kept, so the user can try again.
            if("ok".equals(customerStatus)){

                String err_msg = getString(R.string.dialog_message_customer_ok);
                Toast.makeText(CustomerAttributeActivity.this, err_msg, Toast.LENGTH_LONG).show();

                if (getCallingActivity() == null) {
                    Intent i = new Intent(CustomerAttributeActivity.this, HomeTopActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                CustomerAttributeActivity.this.finish();

            }else{
                String err_msg = getString(R.string.dialog_message_customer_ng);
                Toast.makeText(CustomerAttributeActivity.this, err_msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
        }

        /**
         * 顧客情報を更新
         * @return 常に true
         */
        private boolean customerUpdate() {
            // Builds a GET URL from string resources and the device token; Uri.Builder
            // percent-encodes each query value, so names with spaces or Japanese text are sent
            // encoded.
            String http_scheme = getString(R.string.http_scheme);
            String jm_api_domain = getString(R.string.jm_api_domain);
            String jm_api_path = getString(R.string.jm_api_path);
            String jm_shop_id = getString(R.string.shop_id);
            String jm_module = getString(R.string.module_customer_update);
            String device_token = getUserDeviceToken();
            String device_type = getString(R.string.device_type);

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(http_scheme);
            builder.authority(jm_api_domain);
            builder.path(jm_api_path);
            builder.appendQueryParameter("shop_id", jm_shop_id);
            builder.appendQueryParameter("module", jm_module);
            builder.appendQueryParameter("device_token", device_token);
            builder.appendQueryParameter("device_type", device_type);
            builder.appendQueryParameter("customer_name", strName);
            builder.appendQueryParameter("sex", strSex);

            // Each attribute becomes its own query parameter named by its key; key "birthday" with
            // value "1985-07-03" adds birthday=1985-07-03.
            for (int i=0; i<strAttributeList.size(); i++) {
                builder.appendQueryParameter(strAttributeList.get(i).get("key"), strAttributeList.get(i).get("value"));
            }

            String responseText = "";
            URL url = null;
            try {
                url = new URL(builder.toString());
                HttpGetObject hg = new HttpGetObject(url);
                // When connect() returns false, responseText stays empty and the status stays "ng".
                if (hg.connect()) {
                    responseText = hg.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }
            // The body must have the shape {"response":{"status":...}}; an empty or malformed body
            // throws JSONException, which is ignored, so the status stays "ng".
            try {
                JSONObject updateResponse = new JSONObject(responseText);
                JSONObject dataObject = updateResponse.getJSONObject("response");
                customerStatus = dataObject.getString("status");
            } catch (JSONException e) {
            }

            return true;
        }

        /**
         * Reads the device token from column 1 of tblAppManasysUser. With several rows the last
         * one wins; with no rows or an error the token stays empty.
         */
        private String getUserDeviceToken() {
            Cursor cursor = null;
            String device_token = "";

            SQLiteDBHelper helper = new SQLiteDBHelper(CustomerAttributeActivity.this);
            SQLiteDatabase database = null;

            try {
                database = helper.getReadableDatabase();

                cursor = database.query("tblAppManasysUser", SQLiteDBHelper.COLUMN_LIST_USER,
                        "" , null, null, null, null);
                while(cursor.moveToNext()){
                    device_token = new String(cursor.getString(1));
                }
            } catch (Exception e) {} finally {
                try {
                    if(null != cursor) cursor.close();
                } catch (Exception e) {}
                if(null != database) database.close();
            }

            return device_token;
        }

        /**
         * サーバーから顧客情報を取得する
         */
        private boolean setCustomerInfo() {
            // Uses the same base URL as the update, but with the info module and no profile
            // values.
            String http_scheme = getString(R.string.http_scheme);
            String jm_api_domain = getString(R.string.jm_api_domain);
            String jm_api_path = getString(R.string.jm_api_path);
            String jm_shop_id = getString(R.string.shop_id);
            String jm_module = getString(R.string.module_customer_info);
            String device_token = getUserDeviceToken();
            String device_type = getString(R.string.device_type);

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(http_scheme);
            builder.authority(jm_api_domain);
            builder.path(jm_api_path);
            builder.appendQueryParameter("shop_id", jm_shop_id);
            builder.appendQueryParameter("module", jm_module);
            builder.appendQueryParameter("device_token", device_token);
            builder.appendQueryParameter("device_type", device_type);

            String responseText = "";
            URL url = null;
            try {
                url = new URL(builder.toString());
                HttpGetObject hg = new HttpGetObject(url);
                if (hg.connect()) {
                    responseText = hg.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }
            // データAPIのパース JSONのパース
            List<String> baseIdList = new ArrayList<String>();
            List<String> typeList = new ArrayList<String>();
            List<String> keyList = new ArrayList<String>();
            List<String> nameList = new ArrayList<String>();
            List<String> valueList = new ArrayList<String>();

            try {
                JSONObject infoResponse = new JSONObject(responseText);
                JSONObject dataObject = infoResponse.getJSONObject("response");
                JSONArray customerDataArray = dataObject.getJSONArray("data");
                // Only the first element of response.data is used; it must hold customer_name, sex
                // and attribute_list.
                JSONObject jsonDataObject = customerDataArray.getJSONObject(0);

                String customer_name = jsonDataObject.getString("customer_name");
                String sex = jsonDataObject.getString("sex");

                // The name and sex rows go first, as types 0 and 1 with fixed labels, which is the
                // order onCreate relies on for indices 0 and 1. Values are URL-decoded as UTF-8,
                // so "+" becomes a space.
                try {
                    String customerNameDecode = URLDecoder.decode(customer_name, "utf-8");
                    baseIdList.add(new String());
                    typeList.add(new String("0"));
                    keyList.add(new String("customer_name"));
                    nameList.add(new String("お名前"));
                    valueList.add(new String(customerNameDecode));

                    String sexDecode = URLDecoder.decode(sex, "utf-8");
                    baseIdList.add(new String());
                    typeList.add(new String("1"));
                    keyList.add(new String("sex"));
                    nameList.add(new String("性別"));
                    valueList.add(new String(sexDecode));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A JSONException here or in the loops below stops parsing but keeps the rows
                // already added; a missing attribute_list leaves only the name and sex rows.
                JSONArray attributeListArray = jsonDataObject.getJSONArray("attribute_list");
                int maxAttributeQuantity = attributeListArray.length();
                JSONObject[] objects = new JSONObject[maxAttributeQuantity];

                for (int j = 0; j < maxAttributeQuantity; j++) {
                    objects[j] = attributeListArray.getJSONObject(j);
                }

                // Each attribute adds one entry to each of the five lists, which keeps them
                // index-aligned.
                for (int j=0; j<maxAttributeQuantity; j++) {
                    String attribute_base_id = objects[j].getString("attribute_base_id");
                    String attribute_name = objects[j].getString("attribute_name");
                    String attribute_key = objects[j].getString("attribute_key");
                    String attribute_type = objects[j].getString("attribute_type");
                    String attribute_value = objects[j].getString("attribute_value");

                    try {
                        String attribute_base_id_decode = URLDecoder.decode(attribute_base_id, "utf-8");
                        baseIdList.add(new String(attribute_base_id_decode));

                        String attribute_type_decode = URLDecoder.decode(attribute_type, "utf-8");
                        typeList.add(new String(attribute_type_decode));

                        String attribute_key_decode = URLDecoder.decode(attribute_key, "utf-8");
                        keyList.add(new String(attribute_key_decode));

                        String attribute_name_decode = URLDecoder.decode(attribute_name, "utf-8");
                        nameList.add(new String(attribute_name_decode));

                        String attribute_value_decode = URLDecoder.decode(attribute_value, "utf-8");
                        valueList.add(new String(attribute_value_decode));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
            }

            // baseIdList is never copied. These assignments fill the task's own fields, which
            // shadow the activity's fields of the same names; the activity's arrays are left
            // unchanged.
            customerAttributeValueArray = valueList.toArray(new String[0]);
            customerAttributeTypeArray = typeList.toArray(new String[0]);
            customerAttributeKeyArray = keyList.toArray(new String[0]);
            customerAttributeNameArray = nameList.toArray(new String[0]);

            return true;
        }
    }

    /**
     * ドロップダウンリスト（マスタ型項目）の祖型を設定する(ここから)
     */
    public class KeyValuePair extends Pair<Integer, String> {

        /**
         * The key is the numeric option value sent to the server; the value is the label shown to
         * the user.
         */
        public KeyValuePair(Integer key, String value) {
            super(key, value);
        }
        public Integer getKey() {
            return first;
        }
        public String getValue() {
            return second;
        }
    };

    public class KeyValuePairArrayAdapter extends ArrayAdapter<KeyValuePair> {

        public KeyValuePairArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
        public KeyValuePairArrayAdapter(Context context, int resource,
                                        List<KeyValuePair> objects) {
            super(context, resource, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter would show the item's toString; the label is set instead, and
            // multi-line text lets long labels wrap.
            TextView textView = (TextView)super.getView(position,
                    convertView, parent);
            KeyValuePair keyValuePair = this.getItem(position);
            textView.setText(keyValuePair.getValue());
            textView.setSingleLine(false);
            return textView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Applies the same label and wrapping to the open drop-down list.
            TextView textView = (TextView)super.getDropDownView(position, convertView, parent);
            KeyValuePair keyValuePair = this.getItem(position);
            textView.setText(keyValuePair.getValue());
            textView.setSingleLine(false);
            return textView;
        }

        /**
         * This overload looks an item up by its key rather than by object equality. It returns the
         * first match, or -1 when no item has that key; with keys 0 and 1, a value of 1 returns 1.
         */
        public int getPosition(int value) {
            for (int i = 0; i < getCount(); i++) {
                KeyValuePair keyValuePair = this.getItem(i);
                if (keyValuePair.getKey().intValue() == value) {
                    return i;
                }
            }

            return -1;
        }
    };
    /**
     * ドロップダウンリスト（マスタ型項目）の祖型を設定する(ここまで)
     */

    /**
     * 属性のデータを設定する
     */
    private void setAttributeArray() {

        Cursor cursor = null;

        SQLiteDBHelper helper = new SQLiteDBHelper(this);
        SQLiteDatabase database = null;

        try {
            database = helper.getReadableDatabase();

            List<String> baseIdList = new ArrayList<String>();
            List<String> typeList = new ArrayList<String>();
            List<String> keyList = new ArrayList<String>();
            List<String> nameList = new ArrayList<String>();

            // Column indices refer to the SQLiteDBHelper projection; indices 1 to 4 are stored
            // here as base id, type, key and name.
            cursor = database.query("tblAppManasysAttributeList", SQLiteDBHelper.COLUMN_LIST_ATTRIBUTE_LIST, "", null, null, null, null);

            while(cursor.moveToNext()){
                baseIdList.add(new String(cursor.getString(1)));
                typeList.add(new String(cursor.getString(2)));
                keyList.add(new String(cursor.getString(3)));
                nameList.add(new String(cursor.getString(4)));
            }

            String[] baseIdArray = baseIdList.toArray(new String[0]);
            String[] typeArray = typeList.toArray(new String[0]);
            String[] keyArray = keyList.toArray(new String[0]);
            String[] nameArray = nameList.toArray(new String[0]);

            AttributeBaseIdArray = baseIdArray;
            AttributeTypeArray = typeArray;
            AttributeKeyArray = keyArray;
            AttributeNameArray = nameArray;

        } catch (Exception e) {} finally {
            try {
                if(null != cursor) cursor.close();
            } catch (Exception e) {}
            if(null != database) database.close();
        }
    }

    /**
     * 選択項目の選択肢データを設定する
     * @param key 選択肢の属性キー
     */
    private void setSelectOptionArray(String key) {

        Cursor cursor = null;

        SQLiteDBHelper helper = new SQLiteDBHelper(this);
        SQLiteDatabase database = null;

        try {
            database = helper.getReadableDatabase();

            List<String> keyList = new ArrayList<String>();
            List<String> valueList = new ArrayList<String>();
            List<String> nameList = new ArrayList<String>();

            // Reads the choices of one attribute only, ordered by _id so they appear in the order
            // they were stored.
            cursor = database.query("tblAppManasysAttributeSelectOption", SQLiteDBHelper.COLUMN_LIST_ATTRIBUTE_SELECT_OPTION,
                    "attribute_key=?", new String[]{key}, null, null, "_id Asc");

            while(cursor.moveToNext()){
                keyList.add(new String(cursor.getString(1)));
                valueList.add(new String(cursor.getString(2)));
                nameList.add(new String(cursor.getString(3)));
            }

            String[] keyArray = keyList.toArray(new String[0]);
            String[] valueArray = valueList.toArray(new String[0]);
            String[] nameArray = nameList.toArray(new String[0]);

            OptionKeyArray = keyArray;
            OptionValueArray = valueArray;
            OptionNameArray = nameArray;

        } catch (Exception e) {} finally {
            try {
                if(null != cursor) cursor.close();
            } catch (Exception e) {}
            if(null != database) database.close();
        }
    }

    private void setCustomerInfo() { //DBから顧客情報を読み込む

        Cursor cursor = null;

        SQLiteDBHelper helper = new SQLiteDBHelper(this);
        SQLiteDatabase database = null;

        try {
            database = helper.getReadableDatabase();

            List<String> keyList = new ArrayList<String>();
            List<String> valueList = new ArrayList<String>();
            List<String> typeList = new ArrayList<String>();
            List<String> nameList = new ArrayList<String>();

            // Reads the rows written by the task's doInBackground; indices 1 to 4 are taken as
            // key, value, type and name.
            cursor = database.query("tblAppManasysCustomerInfo", SQLiteDBHelper.COLUMN_LIST_CUSTOMER_INFO, "", null, null, null, null);

            while(cursor.moveToNext()){
                // Logs each row as it is read, before its values are copied into the lists.
                Log.d("result", "db select result " + cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getString(2) + " " + cursor.getString(3) + " " + cursor.getString(4));
                keyList.add(new String(cursor.getString(1)));
                valueList.add(new String(cursor.getString(2)));
                typeList.add(new String(cursor.getString(3)));
                nameList.add(new String(cursor.getString(4)));
            }

            String[] keyArray = keyList.toArray(new String[0]);
            String[] valueArray = valueList.toArray(new String[0]);
            String[] typeArray = typeList.toArray(new String[0]);
            String[] nameArray = nameList.toArray(new String[0]);

            customerAttributeKeyArray = keyArray;
            customerAttributeValueArray = valueArray;
            customerAttributeTypeArray = typeArray;
            customerAttributeNameArray = nameArray;

        } catch (Exception e) {} finally {
            try {
                if(null != cursor) cursor.close();
            } catch (Exception e) {}
            if(null != database) database.close();
        }
    }
}
