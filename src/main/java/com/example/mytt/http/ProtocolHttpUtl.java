/*
 * Builds each backend endpoint as SERVER_URL, ":", SERVER_PORT, "/", Server_Name, then "/api/" or
 * "/api2/" and an endpoint name. It also defines the integer codes HttpUtl uses for Handler
 * messages and listener results. Every member is static, so each getter rebuilds the same fixed
 * string on each call.
 */
package com.example.mytt.http;

/**
 * 后台服务器的url地址
 * 用户用户注册，登录，查询在线设备，管理设备列表。
 * 包含的数据类容：http协议、host、服务器port、服务器名称命、相关请求参数。
 *
 */
public class ProtocolHttpUtl {
	
	public static final String SERVER_URL = "http://cloud.example";  // 服务器地址
	public static final String SERVER_PORT = "80";   				//服务器端口
	public static final String Server_Name = "HomeCloud_Server";   //服务器名称
	
	/**注册**/
	public static final String Register_Name = "userRegister";
	public static String getRegisterUserUrl(){
		// For example, this produces the base address, then
		// ":80/HomeCloud_Server/api/userRegister".
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api/" + Register_Name; 
	}

	/**登录**/
	public static final String Login_Name = "userlogin";
	public static String getLoginUserUrl(){
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api/" +Login_Name; 
	}
	
	/**查询绑定设备**/
	public static final String GetBindDeviceList_Name = "queryDervicesByUser";
	public static String getBindDeviceListUrl(){
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api/" +GetBindDeviceList_Name; 
	}
	
	/**订阅设备**/
	public static final String SubBindDevice_Name = "subscription";
	public static String subDeviceUrl(){
		// This is the only endpoint under "/api2/"; changing the prefix here affects subscription
		// alone.
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api2/" + SubBindDevice_Name; 
	}
	
	/**解绑设备**/
	public static final String UnBindDevice_Name= "Unsubscription";
	public static String unBindDeviceUrl(){
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api/" + UnBindDevice_Name; 
	}
	
	/**消息**/
	public static final String Message_Name = "getmsg";
	public static String getMessageUrl(){
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api/" + Message_Name; 
	}
	
	/**查询设备状态**/
	public static final String Status_Name = "querydeviceState";
	public static String getStatusUrl(){
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api/" + Status_Name; 
	}
	
	/**添加设备到服务器**/
	public static String getAddDeviceToDB(){
		// The endpoint name "addmac" is written inline rather than held in a constant.
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api/" + "addmac"; 
	}
	
	/**修改设备密码**/
	public static final String Update_Name = "editmacpwd";
	public static String getUpdatePwdUrl(){
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api/" + Update_Name; 
	}
	
	/**双设备绑定**/
	public static final String Bind_Name = "addDeviceRelationBind";
	public static String getModelBindUrl(){
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api/" + Bind_Name; 
	}
	
	/**双设备解绑**/
	public static final String UnBind_Name= "unDeviceRelationBind";
	public static String getModelUnBindUrl(){
		return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/api/" + UnBind_Name; 
	}
	
	/**业务处理结果**/
	public static final int HTTP_RESPONSE_FAILE = -1;
	/**
	 * HttpUtl passes 2 to several listeners for failed requests. getMessageInfo uses it as the
	 * success what, so its meaning depends on the caller.
	 */
	public static final int HTTP_RESPONSE_OK = 2;
	/**
	 * This is the what of the login Message whose obj is a Bundle holding the user name and token.
	 */
	public static final int HTTP_RESPONSE_LOGIN_OK = 3;         // 登录成功
}
