package cn.com.cydetor.H5_Container;

/**
 * 页面配置
 */
public interface Config {

    /**
     * 不允许下拉刷新的页面（支付页）
     */
    String[] NOT_REFRESH_URL = {"wx.tenpay.com", "platformapi/startApp"};

    /**
     * 不处理电话链接的页面（支付页）
     */
    String[] NOT_TEL_URL = {"wx.tenpay.com", "platformapi/startApp"};
}
