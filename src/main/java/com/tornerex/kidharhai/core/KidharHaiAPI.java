package com.tornerex.kidharhai.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.db.model.ChildLocation;
import com.tornerex.kidharhai.db.model.ChildLocationHistory;
import com.tornerex.kidharhai.db.model.UserLocation;
import com.tornerex.kidharhai.utils.CustomException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the app's server (base address R.string.api_base_url). Each call sends its request
 * on its own thread and answers on the main thread. Failures reach onFailure with a message that
 * can be shown: the server's own error text when it sent one.
 */
public class KidharHaiAPI {

	private static final String NO_CONNECTION = "Unable to reach the server, please try again.";
	private static final String BAD_ANSWER = "Unexpected answer from the server, please try again.";
	private static final String TOKEN_HEADER = "X-Auth-Token";

	private static Context appContext;
	private static String baseUrl;
	private static volatile String authToken = "";

	public interface OnFailureCallback {
		void onFailure(CustomException e);
	}

	public interface OnVerifyNumberCallback extends OnFailureCallback {
		void onSuccess(JSONObject response);
	}

	public interface OnLoginCallback extends OnFailureCallback {
		void onSuccess(JSONObject response);
	}

	public interface OnForgotPasswordCallback extends OnFailureCallback {
		void onSuccess(JSONObject response);
	}

	public interface OnGetChildsAndParentsCallback extends OnFailureCallback {
		void onSuccess(JSONObject response);
	}

	public interface OnLogoutCallback extends OnFailureCallback {
		void onSuccess(String message);
	}

	public interface OnUpdateUsersNameCallback extends OnFailureCallback {
		void onSuccess(boolean status);
	}

	public interface OnAddParentCallback extends OnFailureCallback {
		void onSuccess(String message);
	}

	public interface OnRemoveParentCallback extends OnFailureCallback {
		void onSuccess(String message);
	}

	public interface OnRemoveChildCallback extends OnFailureCallback {
		void onSuccess(String message);
	}

	public interface OnCallKidharHaiCallback extends OnFailureCallback {
		void onSuccess(boolean result);
	}

	public interface OnCallBuzzCallback extends OnFailureCallback {
		void onSuccess(boolean result);
	}

	public interface OnGetChildLocationsCallback extends OnFailureCallback {
		void onSuccess(List<ChildLocationHistory> locations);
	}

	public interface OnGetChildrenLocationsCallback extends OnFailureCallback {
		void onSuccess(List<ChildLocation> locations);
	}

	public interface OnSendLocationsCallback extends OnFailureCallback {
		void onSuccess(boolean status);
	}

	public interface OnRegisterGCMIdCallback extends OnFailureCallback {
		void onSuccess(boolean status);
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
		baseUrl = appContext.getResources().getString(R.string.api_base_url);
		setAuthToken(appContext);
	}

	public static void setAuthToken(Context context) {
		authToken = SharedPrefs.getAuthToken(context);
	}

	public static void verifyNumber(Context context, String number, String passkey, final OnVerifyNumberCallback callback) {
		send(context, "verify", json("mobile", number, "passkey", passkey), false, new Answer(callback) {
			void onAnswer(JSONObject answer) {
				callback.onSuccess(answer);
			}
		});
	}

	/** Logs in, or registers the number with the name when the server has no account for it. */
	public static void login(Context context, String name, String number, String password, String deviceId, final OnLoginCallback callback) {
		send(context, "login", json("name", name, "mobile", number, "password", password, "deviceid", deviceId), false, new Answer(callback) {
			void onAnswer(JSONObject answer) {
				callback.onSuccess(answer);
			}
		});
	}

	/** Sets a new password for an existing account and logs in. */
	public static void forgotPassword(Context context, String name, String number, String password, String deviceId, final OnForgotPasswordCallback callback) {
		send(context, "forgotpassword", json("name", name, "mobile", number, "password", password, "deviceid", deviceId), false, new Answer(callback) {
			void onAnswer(JSONObject answer) {
				callback.onSuccess(answer);
			}
		});
	}

	public static void getChildsAndParents(Context context, final OnGetChildsAndParentsCallback callback) {
		send(context, "members", null, true, new Answer(callback) {
			void onAnswer(JSONObject answer) {
				callback.onSuccess(answer);
			}
		});
	}

	public static void LogoutUser(Context context, final OnLogoutCallback callback) {
		send(context, "logout", new JSONObject(), true, new Answer(callback) {
			void onAnswer(JSONObject answer) {
				callback.onSuccess(answer.optString("message"));
			}
		});
	}

	public static void updateUsersName(Context context, String name, final OnUpdateUsersNameCallback callback) {
		send(context, "name", json("name", name), true, new Answer(callback) {
			void onAnswer(JSONObject answer) throws JSONException {
				callback.onSuccess(answer.getBoolean("success"));
			}
		});
	}

	public static void addParent(Context context, String number, String name, final OnAddParentCallback callback) {
		send(context, "parents/add", json("mobile", number, "name", name), true, new Answer(callback) {
			void onAnswer(JSONObject answer) {
				callback.onSuccess(answer.optString("message"));
			}
		});
	}

	public static void removeParent(Context context, String number, final OnRemoveParentCallback callback) {
		send(context, "parents/remove", json("mobile", number), true, new Answer(callback) {
			void onAnswer(JSONObject answer) {
				callback.onSuccess(answer.optString("message"));
			}
		});
	}

	public static void removeChild(Context context, int childId, final OnRemoveChildCallback callback) {
		send(context, "children/remove", json("childid", childId), true, new Answer(callback) {
			void onAnswer(JSONObject answer) {
				callback.onSuccess(answer.optString("message"));
			}
		});
	}

	/** Asks the child's phone for its current location. */
	public static void callKidharHai(Context context, int childId, final OnCallKidharHaiCallback callback) {
		send(context, "children/locate", json("childid", childId), true, new Answer(callback) {
			void onAnswer(JSONObject answer) throws JSONException {
				callback.onSuccess(answer.getBoolean("success"));
			}
		});
	}

	public static void callBuzz(Context context, int childId, final OnCallBuzzCallback callback) {
		send(context, "children/buzz", json("childid", childId), true, new Answer(callback) {
			void onAnswer(JSONObject answer) throws JSONException {
				callback.onSuccess(answer.getBoolean("success"));
			}
		});
	}

	/** The child's locations from fromDate to toDate (epoch ms), newest first; (0, 0) gives the latest ones. */
	public static void getChildLocations(Context context, final Child child, long fromDate, long toDate, final OnGetChildLocationsCallback callback) {
		String path = "children/locations?childid=" + child.getId() + "&from=" + fromDate + "&to=" + toDate;
		send(context, path, null, true, new Answer(callback) {
			void onAnswer(JSONObject answer) throws JSONException {
				JSONArray array = answer.getJSONArray("locations");
				List<ChildLocationHistory> locations = new ArrayList<ChildLocationHistory>();
				for (int i = 0; i < array.length(); i++) {
					ChildLocationHistory location = new ChildLocationHistory();
					readLocation(array.getJSONObject(i), location);
					location.setChild(child);
					locations.add(location);
				}
				callback.onSuccess(locations);
			}
		});
	}

	/** The last location of every child that has one. */
	public static void getChildrenLocations(Context context, final OnGetChildrenLocationsCallback callback) {
		send(context, "children/lastlocations", null, true, new Answer(callback) {
			void onAnswer(JSONObject answer) throws JSONException {
				JSONArray array = answer.getJSONArray("locations");
				List<ChildLocation> locations = new ArrayList<ChildLocation>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject jLocation = array.getJSONObject(i);
					JSONObject jChild = jLocation.getJSONObject("child");
					ChildLocation location = new ChildLocation();
					readLocation(jLocation, location);
					location.setChild(new Child(jChild.getInt("id"), jChild.getString("name"),
							jChild.getString("mobile"), jChild.getInt("usertype")));
					locations.add(location);
				}
				callback.onSuccess(locations);
			}
		});
	}

	public static void sendLocations(Context context, List<UserLocation> locations, final OnSendLocationsCallback callback) {
		JSONArray array = new JSONArray();
		for (UserLocation location : locations) {
			array.put(json("latitude", location.getLatitude(), "longitude", location.getLongitude(),
					"accuracy", location.getAccuracy(), "timestamp", location.getTimestamp(),
					"address", location.getAddress() == null ? "" : location.getAddress()));
		}
		send(context, "locations", json("locations", array), true, new Answer(callback) {
			void onAnswer(JSONObject answer) throws JSONException {
				callback.onSuccess(answer.getBoolean("success"));
			}
		});
	}

	public static void registerGCMId(Context context, String registrationId, final OnRegisterGCMIdCallback callback) {
		send(context, "gcm", json("regid", registrationId), true, new Answer(callback) {
			void onAnswer(JSONObject answer) throws JSONException {
				callback.onSuccess(answer.getBoolean("success"));
			}
		});
	}

	private static void readLocation(JSONObject jLocation, ChildLocation location) throws JSONException {
		location.setLatitude(jLocation.getDouble("latitude"));
		location.setLongitude(jLocation.getDouble("longitude"));
		location.setAccuracy(jLocation.getInt("accuracy"));
		location.setTimestamp(jLocation.getLong("timestamp"));
		location.setAddress(jLocation.optString("address", ""));
	}

	private static JSONObject json(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				object.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}

	/** What a call does, on the main thread, with the server's answer or with a failure. */
	private static abstract class Answer {
		private final OnFailureCallback failureCallback;

		Answer(OnFailureCallback failureCallback) {
			this.failureCallback = failureCallback;
		}

		abstract void onAnswer(JSONObject answer) throws JSONException;

		void onFailure(CustomException e) {
			failureCallback.onFailure(e);
		}
	}

	/**
	 * Sends the request on a new thread (GET when body is null, else POST with the JSON body) and
	 * hands the outcome to answer on the main thread.
	 */
	private static void send(Context context, final String path, final JSONObject body, final boolean authenticated, final Answer answer) {
		if (appContext == null) {
			init(context);
		}
		final String url = baseUrl + path;
		final String token = authenticated ? authToken : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject result = null;
				CustomException failure = null;
				try {
					result = exchange(url, body, token);
				} catch (CustomException e) {
					failure = e;
				}
				final JSONObject finalResult = result;
				final CustomException finalFailure = failure;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (finalFailure != null) {
							answer.onFailure(finalFailure);
							return;
						}
						try {
							answer.onAnswer(finalResult);
						} catch (JSONException e) {
							e.printStackTrace();
							answer.onFailure(new CustomException(BAD_ANSWER));
						}
					}
				});
			}
		}).start();
	}

	private static JSONObject exchange(String url, JSONObject body, String token) throws CustomException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", "application/json");
			if (token != null) {
				connection.setRequestProperty(TOKEN_HEADER, token);
			}
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
			if (code >= 400) {
				String message = "";
				try {
					message = new JSONObject(text).optString("error", "");
				} catch (JSONException e) {
					// not a JSON error answer
				}
				throw new CustomException(message.length() > 0 ? message
						: "The server could not handle the request (" + code + "), please try again.");
			}
			return new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new CustomException(BAD_ANSWER);
		} catch (IOException e) {
			e.printStackTrace();
			throw new CustomException(NO_CONNECTION);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
