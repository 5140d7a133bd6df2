/*
 * Shows a static about screen. The module name, version and company name come from the
 * "modulename", "moduleversion" and "companyname" intent extras, while the label image and product
 * text are fixed resources. onCreate sets the layout before initComponent, which looks up the
 * views.
 */
package it.swt.smartpager.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import it.swt.smartpager.R;

public class InfoActivity extends Activity {

    TextView mModuleName;
    TextView mModuleVersion;
    TextView mCompanyName;
    ImageView mProductLabel;
    TextView mProductInformation;

    String mProductLabelUrl;
    String mModuleNameStr;
    String mModuleVersionStr;
    String mCompanyNameStr;

    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        // Set the window background color
        getWindow().getDecorView().setBackgroundColor(getColor(R.color.white));

        manageIntent(getIntent());

        initComponent();
    }

    private void manageIntent(Intent intent) {

        // A missing extra leaves the string null, and TextView.setText shows null as empty text.
        if (intent != null) {
            mProductLabelUrl = intent.getStringExtra("productlabelurl");
            mModuleNameStr = intent.getStringExtra("modulename");
            mModuleVersionStr = intent.getStringExtra("moduleversion");
            mCompanyNameStr = intent.getStringExtra("companyname");
        }
    }

    private void initComponent() {

        mActivity = this;
        mModuleName = findViewById(R.id.moduleNameTextView);

        mModuleVersion = findViewById(R.id.moduleVersionTextView);

        mCompanyName = findViewById(R.id.companyNameTextView);

        // Although its id says web view, the view is an ImageView and gets a local drawable, not
        // an image loaded from a URL.
        mProductLabel = findViewById(R.id.productLabelWebView);


        mProductInformation = findViewById(R.id.productInformationTextView);

        mModuleName.setText(mModuleNameStr);

        mModuleVersion.setText(mModuleVersionStr);

        mCompanyName.setText(mCompanyNameStr);

        mProductLabel.setImageDrawable(getDrawable(R.drawable.label_smartlink));

        mProductInformation.setText(getString(R.string.product_information));


    }


}
