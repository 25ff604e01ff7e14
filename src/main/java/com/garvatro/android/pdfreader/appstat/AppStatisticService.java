/*
 * Reports app events to two backends without waiting for an answer: a UserPlan is written as a
 * Firestore document, and every other event is posted as JSON over HTTP through one shared Volley
 * queue. The queue is built on the first sendUserEvent call and reused after that; the plan path
 * never uses it. Both paths catch exceptions and only print them, and their callbacks are empty,
 * so callers learn nothing of success or failure.
 */
package com.garvatro.android.pdfreader.appstat;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garvatro.android.pdfreader.Utils;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.appstat.pojos.UserPlan;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class AppStatisticService {

    /**
     * One queue for every event: each queue starts its own dispatcher threads, which run until
     * the queue is stopped.
     */
    private static RequestQueue requestQueue;

    public static void sendUserPlanEvent(UserPlan userPlan){
        try{

            // set replaces the whole document named by the user id, so sending a plan again for
            // the same user overwrites the earlier one.
            FirebaseFirestore.getInstance().collection(UserPlan.COLLECTION)
                    .document(userPlan.getUserId())
                    .set(userPlan)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            //success
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            //something went wrong

                        }
                    });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The short overloads pass null for what they omit, which leaves extraData or exceptionMessage
     * out of the JSON.
     */
    public static void sendUserEvent(Context context, StatEvents event){
        sendUserEvent(context,event,null,null);
    }
    public static void sendUserEvent(Context context, StatEvents event, String data){
        sendUserEvent(context,event,data,null);
    }
    public static void sendUserEvent(Context context, StatEvents event, Exception e){
        sendUserEvent(context,event,null,e);
    }

    public static void sendUserEvent(Context context, StatEvents event, String data, Exception e) {
        try {

            // The class lock stops two first calls from building two queues; the application
            // context keeps the long-lived queue from holding an activity.
            synchronized (AppStatisticService.class) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context.getApplicationContext());
                }
            }


            JSONObject jsonBody = new JSONObject();

            jsonBody.put("userId", Utils.getUserId(context));
            jsonBody.put("eventId", event.getId());
            // eventName is the constant's name, such as MENU_PRINT with eventId 1018, since
            // StatEvents does not override toString.
            jsonBody.put("eventName", event.toString());
            jsonBody.put("eventDescription", event.getDescription());
            // Null or empty data adds no extraData key.
            if (!TextUtils.isEmpty(data)) {
                jsonBody.put("extraData", data);
            }
            if (e != null) {
                // When the exception has no message, org.json removes the key on a null put, so
                // exceptionMessage is absent.
                jsonBody.put("exceptionMessage", e.getMessage());
            }

            final String mRequestBody = jsonBody.toString();

            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, "https://stats.example/vpn/stat",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // The JSON text is sent as UTF-8 bytes; an encoding failure sends no body.
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // Decoded as UTF-8 whatever the headers say, with an empty string as fallback;
                    // the empty listener ignores it.
                    String responseString = "";
                    if (response != null) {
                        try {
                            responseString = new String(response.data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }
            };

            // add only queues the request for the queue's threads, so this method returns before
            // the server answers.
            requestQueue.add(MyStringRequest);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
