/*
 * onCreate builds the pay-type buttons and listeners, then loads the bill either locally or
 * through LoadBillTask. loadBill adds the bill into three running totals, and refreshMoney
 * rebuilds _payStructs from those totals and the current inputs after every edit, tick or pay-type
 * change. gotoPayment checks the rate, refreshes once more, then either waits for ScanPayActivity
 * in onActivityResult or completes at once. completedPayment hands back that same _payStructs.
 */
package com.dalradex.fork;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.PayStructs;
import com.dalradex.utils.ProgressDialogUtil;
import com.dalradex.wxpay.ScanPayActivity;

/**
 * Checkout: the amount due, discount, rounding, pay type and money received (result 8209).
 * The dishes are the seat's sent bill (get-bill), or for the fast-food seat -1000 the chosen
 * dishes. Amount due = dishes of state 1 - discount + the seat's service fee - rounding-off; the
 * discount rate only takes off the dishes that may be discounted (rebate 100), and the
 * rounding-off drops the jiao and fen. WeChat (11) and Alipay (12) are taken by ScanPayActivity
 * first. The result carries "payment" (PayStructs) and "paydownfoodlist" (the bill rows paid).
 */
public class PaymentActivity extends SwyActivity {
    private TextView tv_foodsView = null;
    private TextView tv_serviceView = null;
    private TextView tv_youhuiView = null;
    private TextView tv_paymoneyView = null;
    private TextView tv_zhaolingView = null;
    private EditText et_zhekoulv = null;
    private EditText et_realmoney = null;
    private CheckBox cb_moling = null;
    private RadioGroup rg_paytype = null;

    /**
     * These totals only grow in loadBill and are never reset, so a bill must be loaded just once
     * per screen.
     */
    private String paydownfoodlist = "";
    private float _foodmoney = 0;
    private float _rebatemoney = 0;
    private float _foodcounts = 0;
    /**
     * One object is kept and refilled by refreshMoney, and it is the object put in the result.
     */
    private PayStructs _payStructs = new PayStructs();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.payment);
        setTitle("[" + GlobalVar.select_seatitem.getName() + "]结账");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        tv_foodsView = (TextView) findViewById(R.id.tv_payment_foods);
        tv_serviceView = (TextView) findViewById(R.id.tv_payment_service);
        tv_youhuiView = (TextView) findViewById(R.id.tv_payment_youhui);
        tv_paymoneyView = (TextView) findViewById(R.id.tv_payment_paymoney);
        tv_zhaolingView = (TextView) findViewById(R.id.tv_payment_zhaoling);
        et_zhekoulv = (EditText) findViewById(R.id.et_payment_zhekoulv);
        et_realmoney = (EditText) findViewById(R.id.et_payment_realmoney);
        cb_moling = (CheckBox) findViewById(R.id.cb_payment_moling);
        rg_paytype = (RadioGroup) findViewById(R.id.rg_payment_paytype);

        // 现金, the custom pay types in use, 会员, 微信, 支付宝
        addPayType(0);
        // Custom type i becomes pay type i+1, so pospayItems[0] is type 1. Null entries and
        // entries whose state is not 1 get no button.
        for (int i = 0; i < GlobalVar.pospayItems.length; i++) {
            if (GlobalVar.pospayItems[i] != null && 1 == GlobalVar.pospayItems[i].getState()) {
                addPayType(i + 1);
            }
        }
        addPayType(20);
        addPayType(11);
        addPayType(12);
        // Cash is checked before any listener is set, so no refresh runs before the bill is
        // loaded.
        rg_paytype.check(rg_paytype.getChildAt(0).getId());

        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Each keystroke in the rate or the money received recomputes every figure.
                refreshMoney();
            }
        };
        et_zhekoulv.addTextChangedListener(watcher);
        et_realmoney.addTextChangedListener(watcher);
        cb_moling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshMoney();
            }
        });
        rg_paytype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // only cash takes money received and gives change
                et_realmoney.setEnabled(0 == getPayType());
                refreshMoney();
            }
        });

        findViewById(R.id.bt_payment_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_payment_okay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoPayment();
            }
        });

        tv_serviceView.setText("服务费：" + GlobalVar.getF2(GlobalVar.select_seatitem.getServicemoney()) + " 元");
        // The fast-food seat already has its dishes on the device; other seats read their sent
        // bill from the server.
        if (-1000 == GlobalVar.select_seatitem.getId()) {
            loadBill(GlobalVar.getXiadanBillString());
        } else {
            new LoadBillTask().execute("");
        }
    }

    private void addPayType(int paytype) {
        RadioButton button = new RadioButton(this);
        // Generated ids let check() and getCheckedRadioButtonId find the button, and the tag
        // carries its pay type.
        button.setId(View.generateViewId());
        button.setTag(paytype);
        button.setText(GlobalVar.getPayName(paytype));
        rg_paytype.addView(button);
    }

    private int getPayType() {
        // This relies on some button always being checked, which onCreate guarantees by checking
        // cash.
        return (Integer) findViewById(rg_paytype.getCheckedRadioButtonId()).getTag();
    }

    /** Sums the bill rows: returned dishes (-1) are neither paid nor counted, given ones (2) only counted. */
    private void loadBill(String billstring) {
        paydownfoodlist = billstring;
        for (ChooseItem item : GlobalVar.DecodeBillFromXml(billstring)) {
            // Example: state 1, 3 × 10 with rebate 100; state 2, 1 × 8; state -1, 2 × 5. That
            // gives counts 4, money 30 and discountable money 30.
            if (-1 != item.getState()) {
                _foodcounts += item.getCounts();
            }
            if (1 == item.getState()) {
                float money = item.getCounts() * item.getPrice();
                _foodmoney += money;
                if (100 == item.getFoodItem().getRebate()) {
                    _rebatemoney += money;
                }
            }
        }
        tv_foodsView.setText("菜品：" + GlobalVar.getSmartF(_foodcounts) + " 份；" + GlobalVar.getF2(_foodmoney) + " 元");
        refreshMoney();
    }

    /** The discount rate typed, 0 to 100, or -1 when it is none. */
    private int readZhekoulv() {
        try {
            int zhekoulv = Integer.parseInt(et_zhekoulv.getText().toString().trim());
            // Out-of-range values such as 120 give -1, and so do empty or non-numeric text through
            // the exception.
            return (zhekoulv >= 0 && zhekoulv <= 100) ? zhekoulv : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static float round2(float value) {
        // Rounds to fen: 12.346 → 1234.6 → 1235 → 12.35.
        return Math.round(value * 100) / 100f;
    }

    private void refreshMoney() {
        PayStructs pay = _payStructs;
        int zhekoulv = readZhekoulv();
        // No valid rate means 100, which takes nothing off.
        pay.zhekoulv = (zhekoulv < 0) ? 100 : zhekoulv;
        pay.foodcounts = _foodcounts;
        pay.servicemoney = GlobalVar.select_seatitem.getServicemoney();
        // Example: dishes 100, discountable 60, rate 85, service 5.5. Discount = 60 × 15 / 100 = 9
        // and due = 100 − 9 + 5.5 = 96.5. With rounding-off ticked, clear = 0.5 and pay = 96.
        pay.kouchumoney = round2(_rebatemoney * (100 - pay.zhekoulv) / 100f);
        float due = round2(_foodmoney - pay.kouchumoney + pay.servicemoney);
        // floor keeps the whole yuan, so the cleared part is exactly the jiao and fen.
        pay.clearmoney = cb_moling.isChecked() ? round2(due - (float) Math.floor(due)) : 0;
        pay.paymoney = round2(due - pay.clearmoney);
        pay.paytype = getPayType();
        // For pay types other than cash, or an empty field, the money received equals the amount
        // due and the change is 0.
        pay.realpaymoney = pay.paymoney;
        String real = et_realmoney.getText().toString().trim();
        if (0 == pay.paytype && real.length() > 0) {
            try {
                pay.realpaymoney = round2(Float.parseFloat(real));
            } catch (Exception e) {
                // Unreadable input counts as 0 received, which makes the change negative and
                // blocks cash payment in gotoPayment.
                pay.realpaymoney = 0;
            }
        }
        // E.g. 100 received on 96 due gives change 4; a negative result shows "实收不足".
        pay.zhaolingmoney = round2(pay.realpaymoney - pay.paymoney);

        tv_youhuiView.setText("优惠：" + GlobalVar.getF2(pay.kouchumoney) + " 元" +
                (pay.clearmoney > 0 ? "；抹零：" + GlobalVar.getF2(pay.clearmoney) + " 元" : ""));
        tv_paymoneyView.setText("应付：" + GlobalVar.getF2(pay.paymoney) + " 元");
        tv_zhaolingView.setText(pay.zhaolingmoney < 0 ? "实收不足" : "找零：" + GlobalVar.getF2(pay.zhaolingmoney) + " 元");
    }

    private void gotoPayment() {
        // An empty rate is allowed and means no discount, but a typed rate that is invalid stops
        // checkout.
        if (et_zhekoulv.getText().toString().trim().length() > 0 && readZhekoulv() < 0) {
            Toast.makeText(this, "折扣率无效?", Toast.LENGTH_SHORT).show();
            return;
        }
        // Recomputed here so _payStructs matches the inputs as they are at the moment of payment.
        refreshMoney();
        // Scan payments skip the change check; their money received was set to the amount due
        // anyway.
        if (11 == _payStructs.paytype || 12 == _payStructs.paytype) {
            // the code is taken in fen: 86.5 元 is "8650"
            Intent intent = new Intent(this, ScanPayActivity.class);
            intent.putExtra("paytype", 11 == _payStructs.paytype ? "wx" : "jialian");
            intent.putExtra("paymoney", String.valueOf(Math.round(_payStructs.paymoney * 100)));
            startActivityForResult(intent, 4097);
        } else if (_payStructs.zhaolingmoney < 0) {
            Toast.makeText(this, "实收金额不足?", Toast.LENGTH_SHORT).show();
        } else {
            completedPayment();
        }
    }

    private void completedPayment() {
        Intent intent = new Intent();
        intent.putExtra("payment", _payStructs);
        intent.putExtra("paydownfoodlist", paydownfoodlist);
        setResult(8209, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (4097 == requestCode && ScanPayActivity.RESULTCODE_SCANPAY_OKAY == resultCode) {
            // Keeps the chosen pay type unless the scan screen returns its own "paytypeid".
            _payStructs.paytype = data.getIntExtra("paytypeid", _payStructs.paytype);
            completedPayment();
        } else if (4097 == requestCode && ScanPayActivity.RESULTCODE_SCANPAY_CANCEL == resultCode) {
            // The screen stays open, so the user can try again or pick another pay type.
            Toast.makeText(this, "支付失败?-" + data.getStringExtra("errorstring"), Toast.LENGTH_LONG).show();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Reads the seat's sent dishes; a bill with none can't be checked out (it is closed instead). */
    private class LoadBillTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PaymentActivity.this, "正在读取帐单...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();
            // An empty reply closes the screen without setResult, so the caller sees the default
            // cancelled result.
            if (result != null && result.length() > 0) {
                loadBill(result);
            } else {
                Toast.makeText(PaymentActivity.this, "没有可结账的菜品?", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=get-bill&phone=" + GlobalVar.current_phone + "&seatcodeid=" + GlobalVar.select_seatitem.getCodeid());
        }
    }
}
