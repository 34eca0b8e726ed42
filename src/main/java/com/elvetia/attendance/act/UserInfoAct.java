/*
 * Shows the name, phone, company and department that RegAct passes for an unregistered account. It
 * then forwards the same five extras, including the employee flag, to ComplexRegAct. The data
 * arrives only through intent extras and is kept in fields so onClick can forward it unchanged.
 */
package com.elvetia.attendance.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.FormatUtils;
import com.elvetia.attendance.util.IntentUtils;

public class UserInfoAct extends BaseActivity implements View.OnClickListener {

    /**
     * All five values come straight from intent extras and are null when an extra is missing.
     */
    private String name;
    private String company;
    private String depart;
    private String phone;
    /**
     * Employee flag as a string: "0" for a tourist and "1" for an employee, as RegAct sets it.
     */
    private String flag;


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (statusBarTint != null) {
            statusBarTint.setTintColor(R.color.cl_f3f5f8);
        }
        getWindow().setBackgroundDrawable(null);

        setContentView(R.layout.act_userinfo);

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        phone = intent.getStringExtra("phone");
        company = intent.getStringExtra("company");
        depart = intent.getStringExtra("depart");
        flag = intent.getStringExtra("flag");
        TextView left = findViewById(R.id.layout_top_tv_left);
        TextView next = findViewById(R.id.act_user_info_btn_next);
        TextView title = findViewById(R.id.layout_top_tv_title);
        TextView phoneNum = findViewById(R.id.act_user_info_tv_phone);
        TextView departName = findViewById(R.id.act_user_info_tv_depart);
        TextView companyName = findViewById(R.id.act_user_info_tv_comp);
        companyName.setText(FormatUtils.format(getString(R.string.user_info_company), company));
        //判断电话信息
        if(phone!=null&&phone.length()==11){
            // The phone line is filled only for an 11-character value; otherwise this view is left
            // untouched.
            phoneNum.setText(FormatUtils.format(getString(R.string.user_info_phone_num), phone));
        }
        // The person's name is shown as the screen title.
        title.setText(name);
        departName.setText(FormatUtils.format(getString(R.string.user_info_depart), depart));
        //返回按钮 初始化
        left.setVisibility(View.VISIBLE);

        //点击事件监听绑定
        left.setOnClickListener(this);
        next.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_user_info_btn_next: //进入注册页
                // Forwards the five values unchanged, under the same keys RegAct used.
                IntentUtils.startActivityWithExtras(context,
                        new String[]{"name", "phone", "company", "depart", "flag"}, new String[]{name, phone, company, depart, flag}, ComplexRegAct.class, true);
                break;
            case R.id.layout_top_tv_left: //返回上一页
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_userinfo;
    }
}
