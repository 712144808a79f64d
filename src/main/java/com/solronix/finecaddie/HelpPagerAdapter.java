/*
 * Supplies three help pages for a ViewPager. Each page is a freshly inflated image view whose
 * picture depends on the connected device's name.
 */
package com.solronix.finecaddie;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

public class HelpPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;

    public HelpPagerAdapter(LayoutInflater inflater){
        this.inflater = inflater;
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        view.removeView((View) object);
    }

    @Override
    public int getCount() {
        return  3;
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // Inflated without a parent and attached to the container by addView below.
        View v = inflater.inflate(R.layout.viewpager_main_help, null);
        ImageView ivHelp = v.findViewById(R.id.iv_viewpager_main_help);
        String deviceName = MainActivity.connectedDeviceName;

        // the images of a set have consecutive ids (res/values/public.xml)
        if(deviceName == null || deviceName.equals("")){
            // A null or empty name, or any name containing 'UPX1000', uses the upx1000 set; other
            // names use the img_help set. Example: position 2 shows img_help_upx1000_1 + 2, the
            // third picture of that set.
            ivHelp.setImageResource(R.drawable.img_help_upx1000_1 + position);
        } else {
            if(deviceName.contains("UPX1000")){
                ivHelp.setImageResource(R.drawable.img_help_upx1000_1 + position);
            }else {
                ivHelp.setImageResource(R.drawable.img_help_1 + position);
            }
        }

        ivHelp.setScaleType(ImageView.ScaleType.FIT_XY);

        // Returning the same view as the page key lets isViewFromObject match it by identity and
        // lets destroyItem remove it.
        view.addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
