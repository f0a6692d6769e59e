/*
 * Static helpers for Android views: tinting images or text, finding views by id or by resource
 * name, inserting text at an EditText's cursor, typed findViewById casts, screen coordinates, a
 * theme ripple background, rendering a view to a bitmap, applying alpha down a view tree, and
 * toggling a collapsible section. Each method acts only on the views passed in.
 */
package cn.nr19.u;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.wellalix.R;

public class UView {


    /**
     * 设置染色
     */
    public static void setTint(View v, int i){
        if(v instanceof ImageView){
            // setImageTintList exists from API 21, so older devices leave images untinted; i is a
            // color value, and views that are neither ImageView nor TextView are ignored.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                ((ImageView) v).setImageTintList(ColorStateList.valueOf(i));
            }
        }else if(v instanceof TextView){
            ((TextView) v).setTextColor(i);
        }
    }
    public static void setTint2(Context context, ImageView v, int colorResId){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The resource id is resolved through the context.
            v.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, colorResId)));
        }
    }
    public static View getView(Context m,View v,String id){
        // The id is looked up by its resource name at run time; a name not defined in the package
        // resolves to 0.
        return v.findViewById(m.getResources().getIdentifier(id,"id",m.getPackageName()));
    }

    public static void insert(EditText editText, String str){
        // The start is read before setText, which resets the selection, so the caret can be placed
        // right after the inserted text: start 2 and 'xy' put it at 4.
        int start = editText.getSelectionStart();
        String text = UText.insert(editText.getText().toString(),str,editText.getSelectionStart(),editText.getSelectionEnd());
        editText.setText(text);
        editText.setSelection(start + str.length());

    }


    public static void setTextColorRes(TextView t,int colorResId){
        t.setTextColor(t.getContext().getResources().getColor(colorResId));
    }
    public static void setTextColor(TextView t,int color){
        t.setTextColor(color);
    }
    public static void setText(View v,Integer id,String text){
        // A missing id gives null, which fails instanceof, so nothing happens.
        if (v.findViewById(id) instanceof TextView){
            ((TextView)v.findViewById(id)).setText(text);
        }

    }

    public static void setText(View v, String text){
        if (v instanceof TextView){
            ((TextView) v).setText(text);
        }
    }
    public static void setVisible(View v, Integer visible){
        if (v != null){
            v.setVisibility(visible);
        }

    }
    public static EditText getEditText(View v, int id){
        return (EditText) v.findViewById(id);
    }
    public static Switch getSwitch(View v, int id){
        // A view of another type makes the cast throw ClassCastException, which becomes null here,
        // while the other typed getters let it propagate.
        try{
            return (Switch) v.findViewById(id);
        }catch (Exception e){
            return null;
        }
    }
    public static CheckBox getChecBox(View v, int id){
        return (CheckBox) v.findViewById(id);
    }
    public static TextView getTextView(View v, int id){
        return (TextView)v.findViewById(id);
    }
    public static ImageView getImageView(View v, int id){
        return (ImageView)v.findViewById(id);
    }

    public static Float getX(View v){
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location[0]+0f;
    }
    public static Float getY(View v){
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location[1]+0f;
    }

    public static void 置水波纹点击效果(Context context, View view) {
        // 创建一个ripple效果
        TypedValue outValue = new TypedValue();
        // The theme attribute is resolved to a resource id, which is then read back as a drawable,
        // so each call gets the theme's selectableItemBackground.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        // 获取ripple效果的资源ID
        int[] attrs = {android.R.attr.selectableItemBackground};
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(outValue.resourceId, attrs);
        // 检查系统版本并设置ripple效果
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(typedArray.getDrawable(0));
        }
    }
    public static   Bitmap getBitmapFromView(View view) {
        if (view == null) return null;
        // The bitmap takes the view's current size, so the view must be laid out:
        // Bitmap.createBitmap throws for zero width or height. Translating by the negative scroll
        // offset draws the visible part of a scrolled view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }
    /**
     * 修改透明度
     * @param view
     * @param alpha
     */
    public static void setAlphaAllView(View view, float alpha) {
        if (view == null) {
            return;
        }
        if(view.getBackground() != null){
            // mutate keeps other views sharing this background drawable from changing too; alpha
            // 0.5 maps to 127.
            view.getBackground().mutate().setAlpha((int)(alpha * 255));
        }
        // View alpha also applies to children, so setting it at every level compounds: two nested
        // levels at 0.5 draw at about 0.25.
        view.setAlpha(alpha);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setAlphaAllView(viewGroup.getChildAt(i), alpha);
            }
        }
    }

    /**
     * 折叠
     * @param btn 点击按钮
     * @param target 折叠布局
     */
    public static void hide(View btn,View target){
        if (target == null)return;
        // btn must be an ImageView or the cast throws; INVISIBLE counts as hidden, so such a
        // target is made VISIBLE with ic_to_bottom.
        if (target.getVisibility() == View.VISIBLE){
            ((ImageView)btn).setImageResource( R.mipmap.ic_to_right);
            target.setVisibility(View.GONE);
        }else{
            ((ImageView)btn).setImageResource( R.mipmap.ic_to_bottom);
            target.setVisibility(View.VISIBLE);
        }
    }
}
