package cn.nr19.u.view.list.list_ed;

/**
 * 可编辑列表项目
 */
public interface EdListType {
    /**
     * These values are the adapter's item-type keys; equal values share one layout.
     */
    int div_con1 = 0; // 一般输入项，横向加输入框
    int div_con1_num = 1; // 数字输入
    int div_con1_text = 1; // 多行文本输入
    int select_switch = 2; // 开关
    int con = 3; // 简单内容显示项，不可编辑
    int setup_default = 5; // 横向，没有输入
    int setup_default2 = 9; // 横向，没有输入
    int setup_subname1 = 6; // 输入项，底部显示提示
    int setup_tips = 8; // 提示
    int setup_tips2 = 10; // 提示
    int edit = 7; // 标准输入
}
