/*
 * Wraps each account and device request to the backend in one method. Each method builds the
 * endpoint URL from ProtocolHttpUtl, fills RequestParams and sends a GET through HttpUtil with an
 * anonymous AsyncHttpResponseHandler. That handler parses the response body as a JSONObject and
 * reads its boolean "status". It then reports to the caller's listener with an integer code (1 for
 * success, otherwise mostly 2 or -2), or posts a Message to the caller's Handler. The class keeps
 * no state: login returns the token through the Handler, and the caller must pass it into the
 * later token-based requests.
 */
package com.example.mytt.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.example.mytt.interFace.AddDeviceServerListener;
import com.example.mytt.interFace.DeviceRelationBindListener;
import com.example.mytt.interFace.GDevice;
import com.example.mytt.interFace.GetBindDeviceListListener;
import com.example.mytt.interFace.LoginListener;
import com.example.mytt.interFace.QueryDeviceStateListener;
import com.example.mytt.interFace.RegisterListener;
import com.example.mytt.interFace.SubDeviceListener;
import com.example.mytt.interFace.UnBindDeviceListener;
import com.example.mytt.interFace.UpdatePwdDeviceListener;
import com.example.mytt.udpTest.SocketThreadManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 访问http得工具类
public class HttpUtl {
	/**
	 * 注册用户
	 */
	public void registerUserInfo(String userName, String userPwd,
			final RegisterListener listener) {
		// Sends the user name as "userID" and the password as "password"; these key names must
		// match what the registration endpoint expects.
		Log.e("HttpUtl", "registerUserInfo，开始注册用户！");
		String url = ProtocolHttpUtl.getRegisterUserUrl();
		RequestParams params = new RequestParams();
		params.put("userID", userName);
		params.put("password", userPwd);
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					Log.e("HTTPUtl", "registerUserInfo请求失败！"
							+ error.toString());
					// On a transport failure the code passed is HTTP_RESPONSE_OK, whose value is
					// 2, so the listener sees the same code as a registration the server rejected;
					// the exception message is passed as the text.
					listener.onRegisterUser(null,
							ProtocolHttpUtl.HTTP_RESPONSE_OK, error.getMessage());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The body is decoded with the platform default charset; a body that is not a JSON
				// object throws JSONException, which is reported below as code 2 with the parser's
				// message.
				final String target = new String(responseBody);
				Log.e("HTTPUtl", "registerUserInfo请求成功！" + target);

				try {
					JSONObject responseJson = new JSONObject(target);
					boolean status = responseJson.optBoolean("status");
					String msg = responseJson.optString("msg");
					if (status) {
						// 1、调用接口回调通知注册结果。
						listener.onRegisterUser(null, 1, "");
					} else {
						// 1、调用接口回调通知注册结果。
						listener.onRegisterUser(null, 2, msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					try {
						listener.onRegisterUser(null, 2, e.getMessage());
					} catch (RemoteException e2) {
						e2.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 登录用户
	 * 
	 * @param userName
	 *            -用户名
	 * @param userPwd
	 *            -用户密码
	 * @param listener
	 * @param mHandler
	 */
	public void loginUserInfo(final String userName, String userPwd,
			final LoginListener listener, final Handler mHandler) {
		Log.e("HttpUtl", "loginUserInfo，开始登录用户！");
		String url = ProtocolHttpUtl.getLoginUserUrl();
		RequestParams params = new RequestParams();
		params.put("userID", userName);
		// The password key here is "userPswd", not the "password" key used by registration.
		params.put("userPswd", userPwd);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					Log.e("HTTPUtl", "loginUserInfo请求失败！" + error.toString());
					// The HTTP status code is passed as text with code 2; for example a 404 reply
					// gives onLoginUser(null, 2, "404").
					listener.onLoginUser(null,
							ProtocolHttpUtl.HTTP_RESPONSE_OK,
							statusCode + "");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				final String target = new String(responseBody);
				Log.e("HTTPUtl", "loginUserInfo请求成功！" + target);

				try {
					JSONObject responseJson = new JSONObject(target);
					boolean status = responseJson.optBoolean("status");
					String strMes = responseJson.optString("msg");
					if (status) {
						// On success "result" holds the token that the other requests send as
						// "token" or "authtoken".
						String strToken = responseJson.optString("result");

						// 1、保存发送请求数据都响应数据（用户昵称，usertoken）
						Message msg = new Message();
						// The Handler message is posted before the listener is called. what is
						// HTTP_RESPONSE_LOGIN_OK (3), and obj is a Bundle with "userName" and
						// "strToken". If mHandler is null, the resulting exception lands in the
						// generic catch and the listener is never told.
						msg.what = ProtocolHttpUtl.HTTP_RESPONSE_LOGIN_OK;
						Bundle bundle = new Bundle();
						bundle.putString("userName", userName); // 用户昵称
						bundle.putString("strToken", strToken); // 保存的token用于发送好多请求数据。
						msg.obj = bundle;
						mHandler.sendMessage(msg);

						// 2、调用接口回调通知登录结果。
						listener.onLoginUser(null, 1, "");

					} else {

						// 2、调用接口回调通知登录结果。
						listener.onLoginUser(null, 2, strMes);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					try {
						listener.onLoginUser(null, 2, e.getMessage());
					} catch (RemoteException e2) {
						e2.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 查询绑定设备列表
	 */
	public void getBindDeviceList(String authtoken,
			final GetBindDeviceListListener listener) {
		Log.e("HttpUtl", "getBindDeviceList，开始查询绑定设备列表！");
		String url = ProtocolHttpUtl.getBindDeviceListUrl();
		RequestParams params = new RequestParams();
		// Expects the token obtained from login.
		params.put("token", authtoken);
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					Log.e("HTTPUtl", "getBindDeviceList请求失败！" + error.toString());
					listener.onGetBindDeviceList(null,
							ProtocolHttpUtl.HTTP_RESPONSE_OK);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				final String target = new String(responseBody);
				Log.e("HTTPUtl", "getBindDeviceList请求成功！" + target);

				try {
					JSONObject responseJson = new JSONObject(target);
					boolean status = responseJson.optBoolean("status");
					// Success requires both a true status and an array under "result"; an empty
					// array still reports code 1 with an empty list.
					if (status && responseJson.optJSONArray("result") != null) {
						JSONArray deviceArray = responseJson
								.optJSONArray("result");
						List<GDevice> deviceAddrys = new ArrayList<GDevice>();
						for (int i = 0; i < deviceArray.length(); i++) {
							// An element that is not an object throws; the generic catch only
							// prints it, and no callback is made.
							JSONObject deviceJson = deviceArray.getJSONObject(i);
							GDevice device = new GDevice();
							// Only the MAC is copied into each GDevice; a missing "mac" becomes an
							// empty string.
							device.setMacAdress(deviceJson.optString("mac", ""));
							deviceAddrys.add(device);
						}

						// 1、通知绑定设备列表成功。
						listener.onGetBindDeviceList(deviceAddrys, 1);
					} else {
						// 1、通知绑定设备列表失败。
						listener.onGetBindDeviceList(null,
								ProtocolHttpUtl.HTTP_RESPONSE_OK);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 更新订阅设备
	 */
	public void setSubDevice(final String deviceMac, String authtoken,
			final SubDeviceListener listener) {
		Log.e("HttpUtl", "setSubDevice，开始订阅设备！" + deviceMac);
		// This endpoint uses the "/api2/" path, unlike the others.
		String url = ProtocolHttpUtl.subDeviceUrl();
		RequestParams params = new RequestParams();
		params.put("token", authtoken);
		params.put("deviceID", deviceMac);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					Log.e("HTTPUtl", "setSubDevice请求失败！" + error.toString());
					// A failed request reports code 2 with detail -1. A server-side rejection
					// instead carries the server's own result code.
					listener.onSubDevice(deviceMac,
							ProtocolHttpUtl.HTTP_RESPONSE_OK, -1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				final String target = new String(responseBody);
				Log.e("HTTPUtl", "setSubDevice请求成功！" + target);

				try {
					JSONObject responseJson = new JSONObject(target);
					boolean status = responseJson.optBoolean("status");
					if (status) {
						// 1、订阅设备成功，参数为：1
						listener.onSubDevice(deviceMac, 1,
								0);
					} else {
						// optInt returns 0 when "result" is missing or not numeric. For example,
						// {"status":false,"result":113} gives onSubDevice(mac, 1, 0), while
						// {"status":false,"result":5} gives onSubDevice(mac, 2, 5).
						int iCode = responseJson.optInt("result");
						// 113 也按订阅成功处理
						if (iCode == 113)
						{
							// 1、订阅设备成功，参数为：1
							listener.onSubDevice(deviceMac, 1,
									0);
						}
						else
						{
							// 1、订阅设备失败，参数为：2
							listener.onSubDevice(deviceMac,
									ProtocolHttpUtl.HTTP_RESPONSE_OK,
									iCode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 与设备解绑
	 * 
	 * @param deviceMac
	 *            -设备的mac地址
	 * @param authtoken
	 *            -用户的权限校验
	 * @param listener
	 *            -回调接口调用
	 */
	public void unBindDevice(final String deviceMac, String authtoken,
			final UnBindDeviceListener listener) {
		Log.e("HttpUtl", "unBindDevice，开始与" + deviceMac + "解绑！");
		String url = ProtocolHttpUtl.unBindDeviceUrl();
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceMac);
		params.put("token", authtoken);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					Log.e("HTTPUtl", "unBindDevice请求失败！" + error.toString());
					// The MAC is echoed back in every callback so a caller with several unbinds in
					// flight can match each result to its device.
					listener.onUnBindDevice(deviceMac,
							ProtocolHttpUtl.HTTP_RESPONSE_OK);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				final String target = new String(responseBody);
				Log.e("HTTPUtl", "unBindDevice请求成功！" + target);

				try {
					JSONObject responseJson = new JSONObject(target);
					boolean status = responseJson.optBoolean("status");
					if (status) {
						// 1、解除绑定成功。
						listener.onUnBindDevice(deviceMac, 1);
					} else {
						// 1、解除绑定失败。
						listener.onUnBindDevice(deviceMac, 2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取消息
	 */
	public void getMessageInfo(String msgID, String authtoken,
			final Handler mHandler) {
		String url = ProtocolHttpUtl.getMessageUrl();
		RequestParams params = new RequestParams();
		params.put("msgid", msgID);
		// The token key here is "authtoken", not "token".
		params.put("authtoken", authtoken);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// This method reports only through the Handler: what is -1 on failure and obj is
				// left empty.
				mHandler.sendEmptyMessage(ProtocolHttpUtl.HTTP_RESPONSE_FAILE);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				final String target = new String(responseBody);
				try {
					JSONObject responseJson = new JSONObject(target);
					Message msg = new Message();
					// The whole parsed JSON is passed as obj whatever the status, so the Handler
					// must switch on what (2 or -1) before reading it.
					msg.what = responseJson.optBoolean("status") ? ProtocolHttpUtl.HTTP_RESPONSE_OK : ProtocolHttpUtl.HTTP_RESPONSE_FAILE;
					msg.obj = responseJson;
					mHandler.sendMessage(msg);
				} catch (JSONException e) {
					mHandler.sendEmptyMessage(ProtocolHttpUtl.HTTP_RESPONSE_FAILE);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 查询设备状态
	 * 
	 * 只返回本地没有TCP连接的设备。
	 */
	public void doQueryDeviceState(final Context con, final List<GDevice> deviceList,
			String authtoken, final QueryDeviceStateListener listener) {
		Log.e("HttpUtl", "doQueryDeviceState，开始查询设备状态！");
		String url = ProtocolHttpUtl.getStatusUrl();
		RequestParams params = new RequestParams();
		JSONArray jsonDeVice = new JSONArray();
		// Each device is sent as {"mac", "macpwd"}; a device that fails to serialize is skipped
		// rather than aborting the request.
		for (GDevice device : deviceList) {
			JSONObject json = new JSONObject();
			try {
				json.put("mac", device.getMacAdress());
				json.put("macpwd", device.getDevicePswd());
				jsonDeVice.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The array is sent as one JSON string inside a GET query parameter.
		params.put("deviceArray", jsonDeVice.toString());
		params.put("token", authtoken);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					Log.e("HTTPUtl", "doQueryDeviceState请求失败！"
							+ error.toString());
					// Failures of this request always use -2, never the 2 used by the account
					// methods.
					listener.onQueryDeviceState(null, -2);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				final String target = new String(responseBody);
				Log.e("HTTPUtl", "doQueryDeviceState请求成功！" + target);

				try {
					JSONObject responseJson = new JSONObject(target);
					boolean status = responseJson.optBoolean("status");
					if (status) {
						JSONArray deviceArray = responseJson
								.optJSONArray("result");
						List<GDevice> deviceAddrys = new ArrayList<GDevice>();
						for (int i = 0; i < deviceArray.length(); i++) {
							JSONObject deviceJson = deviceArray.getJSONObject(i);
							String mac = deviceJson.optString("mac", "");
							// Devices that already have a TCP client in SocketThreadManager are
							// left out. The returned list can therefore be empty even when the
							// server listed devices.
							if (SocketThreadManager.sharedInstance(con).getTCPClient(mac) == null)
							{
								GDevice device = new GDevice();
								// The server's "status" is read as a string and parsed to an int;
								// a missing value parses as -1.
								int code = Integer.parseInt(deviceJson.optString("status", "-1"));
								device.setDeviceStatus(code);
								device.setMacAdress(deviceJson.optString("mac", ""));
								device.setDevicePswd(deviceJson.optString("macpwd", ""));
								deviceAddrys.add(device);
							}
						}

						listener.onQueryDeviceState(deviceAddrys, 1);
					} else {
						listener.onQueryDeviceState(null, -2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					try {
						listener.onQueryDeviceState(null, -2);
					} catch (RemoteException e2) {
						Log.e("bind ERROR", "bind ERROR");
						e2.printStackTrace();
					}
				} catch (RemoteException e) {
					// A RemoteException from the listener is only logged here; the listener is not
					// called again.
					Log.e("bind ERROR", "bind ERROR");
				}
			}
		});
	}

	/**
	 * 设备添加到服务器
	 */
	public void addDeviceToServer(final String macAddress,
			final AddDeviceServerListener listener) {
		String url = ProtocolHttpUtl.getAddDeviceToDB();
		RequestParams params = new RequestParams();
		// The MAC, the authCode value and a fixed pid of 1 are the only parameters; no user token
		// is sent.
		params.put("mac", macAddress);
		params.put("authCode", "AUTH_CODE_PLACEHOLDER");
		params.put("pid", 1);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					// A failed request gives -2 with a null message.
					listener.onAddDevice(macAddress, -2, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				final String target = new String(responseBody);
				Log.e("HTTPUtl", "addDeviceToServer请求成功！" + target);

				try {
					JSONObject responseJson = new JSONObject(target);
					boolean status = responseJson.optBoolean("status");
					String strMsg = responseJson.optString("msg");
					// Status maps to 1 or 2, and the server's "msg" is passed through in both
					// cases.
					listener.onAddDevice(macAddress, status ? 1 : 2, strMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 更新设备密码
	 */
	public void updateDevicePwd(final String macAdress, String oldPwd,
			String newPwd, String authtoken,
			final UpdatePwdDeviceListener updatelistener) {
		String url = ProtocolHttpUtl.getUpdatePwdUrl();
		RequestParams params = new RequestParams();
		params.put("mac", macAdress);
		params.put("macpwd", oldPwd);
		params.put("newpwd", newPwd);
		params.put("authtoken", authtoken);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					updatelistener.onUpdatePwdDevice(macAdress, -2, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				final String target = new String(responseBody);
				try {
					JSONObject responseJson = new JSONObject(target);
					responseJson.optBoolean("status");
					responseJson.optString("msg");
					// The outcome comes from the nested "result" object, not from the top-level
					// status.
					JSONObject jsonObject = responseJson.optJSONObject("result");
					if (jsonObject != null && !jsonObject.equals("")) {
						String result_status = jsonObject.optString("status");
						String mac_pwd = jsonObject.optString("macpwd");
						// The nested status string becomes the listener's code, passed along with
						// the "macpwd" the server returns. For example,
						// {"result":{"status":"1",...}} gives code 1, and a missing "result" gives
						// -2.
						int code = Integer.parseInt(result_status);
						updatelistener.onUpdatePwdDevice(macAdress, code, mac_pwd);
					} else {
						updatelistener.onUpdatePwdDevice(macAdress, -2, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					try {
						updatelistener.onUpdatePwdDevice(macAdress, -2, null);
					} catch (RemoteException e2) {
						Log.e("bind ERROR", "bind ERROR");
						e2.printStackTrace();
					}
				} catch (RemoteException e) {
					Log.e("bind ERROR", "bind ERROR");
				}
			}
		});
	}
	
	/**
	 * 双设备绑定
	 * @param macA
	 * @param macB
	 * @param isBind
	 * @param listener
	 */
	public void deviceRelationBind(String macA, String macB, boolean isBind,
			final DeviceRelationBindListener listener) {
		String url = null;
		// isBind only selects the endpoint; both requests carry the same two MAC parameters and no
		// token.
		if (isBind) {
			url = ProtocolHttpUtl.getModelBindUrl();
		} else {
			url = ProtocolHttpUtl.getModelUnBindUrl();
		}
		RequestParams params = new RequestParams();
		params.put("serialMacA", macA);
		params.put("serialMacB", macB);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					listener.onDeviceRelationBind(-2, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				final String target = new String(responseBody);
				try {
					JSONObject responseJson = new JSONObject(target);
					boolean status = responseJson.optBoolean("status");
					if (status) {
						// Success is 1 and every other outcome is -2, with null text.
						listener.onDeviceRelationBind(1, null);
					} else {
						listener.onDeviceRelationBind(-2, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						listener.onDeviceRelationBind(-2, null);
					} catch (RemoteException e2) {
						Log.e("bind ERROR", "bind ERROR");
						e2.printStackTrace();
					}
				}
			}
		});
	}
}
