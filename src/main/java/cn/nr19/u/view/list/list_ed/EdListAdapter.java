/*
 * Binds EdListItem rows to layouts picked by each item's type, all registered in the constructor,
 * and convert fills in name, value and hint for each type. Switch rows write the toggled state
 * back into the item's value as "true" or "false" and pass it, with the row position, to the
 * listener set through setOnSwitchCheckedChangeListener. That listener is read when a row is
 * bound, so it must be set before binding for those rows to report changes.
 */
package cn.nr19.u.view.list.list_ed;

import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import cn.wellalix.R;
import cn.nr19.u.FloatLabeledEdit.FloatLabeledEditText;
import cn.nr19.u.J;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * 处理用户输入的整个过程
 * value 用于存储对应的值
 * hint  用于常规输入内容时显示提示内容
 * 简单输入
 * 多行输入
 * 提示信息，高度自适应输入
 */
public class EdListAdapter extends BaseMultiItemQuickAdapter<EdListItem, BaseViewHolder> {

    /**
     * Null until set; a switch row bound while this is null gets no change handler until it is
     * bound again.
     */
    private EdListAdapter.OnSwitchCheckedChangeListener nOnSwitchCheckedChangeListener;

    public void setOnSwitchCheckedChangeListener(EdListAdapter.OnSwitchCheckedChangeListener nOnSwitchCheckedChangeListener) {
        this.nOnSwitchCheckedChangeListener = nOnSwitchCheckedChangeListener;
    }

    public interface OnSwitchCheckedChangeListener{
        void change(boolean value,int postion);
    }

    /**
     * The base adapter picks the layout from item.getItemType() using these pairs, so each type
     * used in the data needs a pairing here; div_con1 and con share one layout.
     */
    public EdListAdapter(List<EdListItem> data) {
        super(data);
        addItemType(EdListType.div_con1, R.layout.edlist_item_con1);
        addItemType(EdListType.div_con1_num, R.layout.edlist_item_con1_num);
        addItemType(EdListType.div_con1_text, R.layout.edlist_item_con1_tt);
        addItemType(EdListType.select_switch, R.layout.edlist_item_con1_swipe);
        addItemType(EdListType.con, R.layout.edlist_item_con1);
        addItemType(EdListType.setup_default, R.layout.edlist_item_setup_default);
        addItemType(EdListType.setup_subname1, R.layout.edlist_item_setup_subname);
        addItemType(EdListType.setup_tips, R.layout.edlist_item_setup_tips);
        addItemType(EdListType.setup_tips2, R.layout.edlist_item_setup_tips2);
        addItemType(EdListType.setup_default2, R.layout.edlist_item_setup_default_n_v);
        addItemType(EdListType.edit, R.layout.edlist_item_con1_td);
    }

    @Override
    protected void convert(BaseViewHolder helper, EdListItem item) {
        // A null item leaves the recycled row showing whatever it held before.
        if (item == null){
            return;
        }
        switch (item.getItemType()){
            case EdListType.div_con1:
            case EdListType.div_con1_num:
                // A full-width colon is appended, so a name "Port" shows as "Port：".
                helper.setText(R.id.name,item.name+"：");
                helper.setText(R.id.value,item.value);
                ((TextView) helper.getView(R.id.value)).setHint(item.hint);
                break;
            case EdListType.select_switch:
                Switch sw = helper.getView(R.id.switch1);
                sw.setText(item.name);
                // The previous binding's listener is taken off first, so the state set below is
                // not written back as a change.
                sw.setOnCheckedChangeListener(null);
                // Boolean.valueOf is true only for "true", ignoring case, so any other value such
                // as "1" or "yes" leaves the switch off.
                if (!J.empty(item.value) && Boolean.valueOf(item.value)){
                    sw.setChecked(true);
                }else {
                    sw.setChecked(false);
                }
                // The row keeps the new state, so binding it again shows it. The position is read
                // when the switch changes, not at bind time, so it follows moves of the holder.
                if (nOnSwitchCheckedChangeListener != null){
                    helper.setOnCheckedChangeListener(R.id.switch1, (buttonView, isChecked) -> {
                        // The stored text is exactly what the check above reads back on the next
                        // bind.
                        item.value = String.valueOf(isChecked);
                        nOnSwitchCheckedChangeListener.change(isChecked,helper.getLayoutPosition());
                    });
                }
                break;
            // The name is the hint on both the inner EditText and its floating label wrapper.
            case EdListType.edit:
                ((EditText) helper.getView(R.id.value)).setText(item.value);
                ((EditText) helper.getView(R.id.value)).setHint(item.name);
                ((FloatLabeledEditText) helper.getView(R.id.floatEditText)).setHint(item.name);
                break;
            // The null checks let layouts that lack a name or value view, such as tip rows, be
            // bound here.
            default:
                if (helper.getView(R.id.name) != null){
                    helper.setText(R.id.name,item.name);
                }
                if (helper.getView(R.id.value) != null){
                    helper.setText(R.id.value,item.value);
                }
                break;
        }

    }
}
