/*
 * Sends JSON POST or plain GET requests with Apache HttpClient and wraps the outcome in a Result.
 * Each call builds its own client with a retry handler, sets connect and socket timeouts from the
 * timeout string, and adds fixed headers including Connection: close. It executes the request
 * synchronously, then closes the response and the client in finally. A 200 response with a body
 * gives an OK Result carrying the body as UTF-8 text; a 200 without a body, or any other status,
 * gives a FAIL Result. Exceptions from parsing, serialization or I/O reach the caller after
 * cleanup.
 */
package xtqm.code.server.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import xtqm.code.server.vo.Result;
import xtqm.code.server.vo.SystemConstrantEnum;

/**
 * http类型发送请求的工具包，返回的都是为result类型
 */
public class HttpUtil {

    public static Result HttpPost(String URL,String authorization,String passwordmanager,Object obj,String timeout) throws Exception {
        // i is the execution count of the failed attempt, starting at 1. Failures on attempts 1
        // and 2 may be retried, and the third failure ends the request, so there are at most three
        // attempts in total.
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler(){
            @Override
            public boolean retryRequest(IOException e, int i, HttpContext httpContext) {
                if (i >= 3) {// 超过三次则不再重试
                    return false;
                }
                // Only connect timeouts, socket timeouts and servers that send no response are
                // retried; any other IOException is logged and the client then throws it.
                if (e instanceof ConnectTimeoutException || e instanceof NoHttpResponseException
                        || e instanceof SocketTimeoutException) {
                    // 超时和无响应进行重新请求
                    Log.warring("捕捉到异常，进行请求重试");
                    return true;
                }
                // 未记录的异常
                Log.warring("HttpClient请求重试未记录的异常" + e.getMessage() + "——" + e.getClass());
                return false;
            }
        };
        CloseableHttpClient httpClient = HttpClients.custom().setRetryHandler(retryHandler).build(); //创建HTTP请求调用
        CloseableHttpResponse response = null;
        try {
            // timeout is a number of milliseconds given as text and is used for both the connect
            // and the socket timeout, so "5000" gives five seconds each; a non-numeric value
            // throws NumberFormatException before the request is sent.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(Integer.parseInt(timeout)).setSocketTimeout(Integer.parseInt(timeout)).build();//设置请求和传输超时时间
            HttpPost httpPost= new HttpPost(URL); //创建HttpPost请求
            httpPost.setHeader("packageName", "xtqm.code.server.service");
            httpPost.setHeader("Connection","close");
            httpPost.setHeader("Authorization", authorization);
            httpPost.setHeader("passwordmanager",passwordmanager);
            httpPost.setConfig(requestConfig);
            StringEntity stringEntity =null;
            //application/json;charset=UTF-8
            stringEntity = new StringEntity(JSON.toJSONString(obj), ContentType.APPLICATION_JSON);
            httpPost.setEntity(stringEntity);

            response = httpClient.execute(httpPost);//执行请求操作，并拿到结果（同步阻塞）
            // A non-200 status is not an exception here; its code, for example 404, becomes the
            // FAIL Result's third value as an int.
            if (response.getStatusLine().getStatusCode() == 200) { //获取结果实体
                if (response.getEntity() != null) {//按指定编码转换结果实体为String类型
                    // EntityUtils.toString reads the whole body before finally closes the
                    // response, so the Result holds the complete text.
                    return new Result(SystemConstrantEnum.OK.getCode(),SystemConstrantEnum.OK.getMessage(),EntityUtils.toString(response.getEntity(), Charset.forName("UTF-8")));
                }
                Log.warring("HTTP响应体为空");
                return new Result(SystemConstrantEnum.FAIL.getCode(),SystemConstrantEnum.FAIL.getMessage(),"响应体为空");
            } else {
                return new Result(SystemConstrantEnum.FAIL.getCode(),SystemConstrantEnum.FAIL.getMessage(),response.getStatusLine().getStatusCode());
            }
        }finally {
            if(response!=null)
                response.close();
            if(httpClient!=null)
                httpClient.close();
        }


    }

    /**
     * Same flow as the first HttpPost, but the arguments come in the order URL, body,
     * passwordmanager, timeout, and no Authorization header is sent.
     */
    public static   Result HttpPost(String URL,Object obj,String passwordmanager,String timeout) throws Exception {
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler(){
            @Override
            public boolean retryRequest(IOException e, int i, HttpContext httpContext) {
                if (i >= 3) {// 超过三次则不再重试
                    return false;
                }
                if (e instanceof ConnectTimeoutException || e instanceof NoHttpResponseException
                        || e instanceof SocketTimeoutException) {
                    // 超时和无响应进行重新请求
                    Log.warring("捕捉到异常，进行请求重试");
                    return true;
                }

                Log.warring("HttpClient请求重试未记录的异常" + e.getMessage() + "——" + e.getClass());
                return false;
            }
        };
        CloseableHttpClient httpClient = HttpClients.custom().setRetryHandler(retryHandler).build(); //创建HTTP请求调用
        CloseableHttpResponse response = null;
        try {
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(Integer.parseInt(timeout)).setSocketTimeout(Integer.parseInt(timeout)).build();//设置请求和传输超时时间
            HttpPost httpPost= new HttpPost(URL); //创建HttpPost请求
            httpPost.setHeader("packageName", "xtqm.code.server.service");
            httpPost.setHeader("Connection","close");
            httpPost.setHeader("passwordmanager",passwordmanager);
            httpPost.setConfig(requestConfig);
            StringEntity stringEntity =null;
            stringEntity = new StringEntity(JSON.toJSONString(obj), ContentType.APPLICATION_JSON);
            httpPost.setEntity(stringEntity);

            response = httpClient.execute(httpPost);//执行请求操作，并拿到结果（同步阻塞）
            if (response.getStatusLine().getStatusCode() == 200) { //获取结果实体
                if (response.getEntity() != null) {//按指定编码转换结果实体为String类型
                    return new Result(SystemConstrantEnum.OK.getCode(),SystemConstrantEnum.OK.getMessage(),EntityUtils.toString(response.getEntity(), Charset.forName("UTF-8")));
                }
                Log.warring("HTTP响应体为空");
                return new Result(SystemConstrantEnum.FAIL.getCode(),SystemConstrantEnum.FAIL.getMessage(),"响应体为空");
            } else {
                return new Result(SystemConstrantEnum.FAIL.getCode(),SystemConstrantEnum.FAIL.getMessage(),response.getStatusLine().getStatusCode());
            }
        }finally {
            if(response!=null)
                response.close();
            if(httpClient!=null)
                httpClient.close();
        }


    }

    /**
     * Sends a GET with the same retry, timeout, header and result handling as HttpPost, but with
     * no request body.
     */
    public static Result HttpGet(String URL, String authorization, String passwordmanager, String param, String timeout) throws Exception {
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler(){
            @Override
            public boolean retryRequest(IOException e, int i, HttpContext httpContext) {
                if (i >= 3) {// 超过三次则不再重试
                    return false;
                }
                if (e instanceof ConnectTimeoutException || e instanceof NoHttpResponseException
                        || e instanceof SocketTimeoutException) {
                    Log.warring("捕捉到异常，进行请求重试");
                    return true;
                }
                Log.warring("HttpClient请求重试未记录的异常" + e.getMessage() + "——" + e.getClass());
                return false;
            }
        };

        CloseableHttpClient httpClient = HttpClients.custom().setRetryHandler(retryHandler).build(); //创建HTTP请求调用
        CloseableHttpResponse response = null;
        try {
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(Integer.parseInt(timeout)).setSocketTimeout(Integer.parseInt(timeout)).build();//设置请求和传输超时时间
            // param is appended as given after ?key=, so URL "/api/check" with param "abc"
            // requests "/api/check?key=abc".
            HttpGet httpGet = new HttpGet(URL+"?key="+param);
            httpGet.setConfig(requestConfig);
            httpGet.setHeader("packageName", "xtqm.code.server.service");
            httpGet.setHeader("Connection","close");
            httpGet.setHeader("Authorization", authorization);
            httpGet.setHeader("passwordmanager",passwordmanager);
            response = httpClient.execute(httpGet);//执行请求操作，并拿到结果（同步阻塞）
            if (response.getStatusLine().getStatusCode() == 200) { //获取结果实体
                if (response.getEntity() != null) {//按指定编码转换结果实体为String类型
                    return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), EntityUtils.toString(response.getEntity(), Charset.forName("UTF-8")));
                }
                Log.warring("HTTP响应体为空");
                return new Result(SystemConstrantEnum.FAIL.getCode(),SystemConstrantEnum.FAIL.getMessage(),"响应体为空");
            } else {
                return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), response.getStatusLine().getStatusCode());
            }
        }finally {
            if(response!=null)
                response.close();
            if(httpClient!=null)
                httpClient.close();
        }


    }



}
