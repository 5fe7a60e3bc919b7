/*
 * Sends database requests to a remote service over HTTP. Each Execute method wraps its procedure
 * or SQL name, arguments and the TOKEN into a JsonIn via GetJsonIn, and PostHttp serializes it
 * with Gson, compresses it and posts it. It then reads a gzip-compressed JSON reply into a
 * JsonOut, and callers take scale for single values or data for result sets. SetPostUrl must be
 * called first, since every request is built from POSTURL.
 */
package veltefen.common;

import com.google.gson.Gson;

import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.common.util.JsonIn;
import veltefen.common.util.JsonOut;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpProvider {
    public String POSTURL;
    public String POSTURLHost;
    public String POSTURLServer;
    public String TOKEN;
    /**
     * Timeout in seconds, used for both connecting and reading when no explicit timeout is passed.
     */
    public int TimeOut = 20;

    public void SetPostUrl(String url) {
        POSTURL = "http://" + url + (url.contains("/") ? "" : "/velteFen_YUN");
        POSTURLServer = POSTURL + "/Server";
        String web = url;
        if (web.contains(":")) web = web.substring(0, web.indexOf(":"));
        else if (web.contains("/")) web = web.substring(0, web.indexOf("/"));
        POSTURLHost = "http://" + web;
    }

    public String ExecuteScalar(String proc, Object... args) throws Exception {
        return PostHttp("ExecuteScalar", proc, args).scale;
    }

    public String ExecuteScalarStr(String sql, Object... args) throws Exception {
        return PostHttp("ExecuteScalarStr", sql, args).scale;
    }

    public String ExecuteScalarSql(String sql, Object... args) throws Exception {
        return PostHttp("ExecuteScalarSql", sql, args).scale;
    }

    public int ExecuteNonQuery(String proc, Object... args) throws Exception {
        // The server returns the affected-row count as text in scale, which is converted here with
        // Func.ConvertInt.
        return Func.ConvertInt(PostHttp("ExecuteNonQuery", proc, args).scale);
    }

    public int ExecuteNonQueryStr(String sql, Object... args) throws Exception {
        return Func.ConvertInt(PostHttp("ExecuteNonQueryStr", sql, args).scale);
    }

    public DataSet ExecuteDataSet(String proc, Object... args) throws Exception {
        return PostHttp("ExecuteDataSet", proc, args).data;
    }

    public DataSet ExecuteDataSetMT(String proc, int rsts, Object... args) throws Exception {
        return PostHttpMT("ExecuteDataSetMT", proc, rsts, args).data;
    }

    public DataSet ExecuteDataSetStr(String sql, Object... args) throws Exception {
        return PostHttp("ExecuteDataSetStr", sql, args).data;
    }

    public DataSet ExecuteDataSetStrMT(String sql) throws Exception {
        // Sends no arguments and a result-set count of 0.
        return PostHttpMT("ExecuteDataSetStrMT", sql, 0).data;
    }

    public DataSet ExecuteDataSetSql(String sql, Object... args) throws Exception {
        return PostHttp("ExecuteDataSetSql", sql, args).data;
    }

    public DataSet ExecuteDataSetSqlMT(String sql, int rsts, Object... args) throws Exception {
        return PostHttpMT("ExecuteDataSetSqlMT", sql, rsts, args).data;
    }

    public DataRow ExecuteDataRow(String proc, Object... args) throws Exception {
        DataSet ds = ExecuteDataSet(proc, args);
        // Returns the first row of the first table, or null when there is no table or that table
        // is empty.
        return (ds.getCount() > 0 && ds.opt(0).getCount() > 0) ? ds.opt(0).opt(0) : null;
    }

    public DataRow ExecuteDataRowStr(String sql, Object... args) throws Exception {
        DataSet ds = ExecuteDataSetStr(sql, args);
        return (ds.getCount() > 0 && ds.opt(0).getCount() > 0) ? ds.opt(0).opt(0) : null;
    }

    public DataRow ExecuteDataRowSql(String sql, Object... args) throws Exception {
        DataSet ds = ExecuteDataSetSql(sql, args);
        return (ds.getCount() > 0 && ds.opt(0).getCount() > 0) ? ds.opt(0).opt(0) : null;
    }

    public DataSet ExecuteTrans(String proc, Object... args) throws Exception {
        // Plain transactions request one result set.
        return ExecuteTransMT(proc, 1, args);
    }

    public DataSet ExecuteTransMT(String proc, int rsts, Object... args) throws Exception {
        return PostHttpMT("ExecuteTransMT", proc, rsts, args).data;
    }

    public DataSet ExecuteTransSql(String sql, Object... args) throws Exception {
        return ExecuteTransSqlMT(sql, 1, args);
    }

    public DataSet ExecuteTransSqlMT(String sql, int rsts, Object... args) throws Exception {
        return PostHttpMT("ExecuteTransSqlMT", sql, rsts, args).data;
    }

    public String GetSysVar(int code, int cid) throws Exception {
        return ExecuteScalar("GetSysVar", code, cid);
    }

    public DataTable GetUserVars(String codes, int userid) throws Exception {
        return ExecuteDataSet("GetUserVars", codes, userid).opt(0);
    }

    public DataTable ExecuteDataTable(String proc, Object... args) throws Exception {
        return ExecuteDataSet(proc, args).opt(0);
    }

    public DataTable ExecuteDataTableStr(String sql, Object... args) throws Exception {
        return ExecuteDataSetStr(sql, args).opt(0);
    }

    /**
     * TOKEN is read at call time, so a token set after login is carried by every later request.
     */
    JsonIn GetJsonIn(String type, String query, Object... args) {
        JsonIn jsin = new JsonIn();
        jsin.token = TOKEN;
        jsin.type = type;
        jsin.query = query;
        jsin.args = args;
        return jsin;
    }

    public JsonOut PostHttp(String type, String query, Object... args) throws Exception {
        return PostHttp(GetJsonIn(type, query, args));
    }

    public JsonOut PostHttp(String type, int timeout, String query, Object... args) throws Exception {
        return PostHttp(GetJsonIn(type, query, args), timeout);
    }

    /**
     * rsts tells the server how many result sets to return; the other PostHttp overloads leave it
     * unset.
     */
    public JsonOut PostHttpMT(String type, String query, int rsts, Object... args) throws Exception {
        JsonIn jsin = GetJsonIn(type, query, args);
        jsin.rsts = rsts;
        return PostHttp(jsin);
    }

    /**
     * A JsonIn argument resolves to this overload rather than the varargs one, because Java
     * prefers matches that need no varargs.
     */
    JsonOut PostHttp(Object body) throws Exception {
        return PostHttp(new Gson().toJson(body), TimeOut);
    }

    JsonOut PostHttp(Object body, int timeout) throws Exception {
        return PostHttp(new Gson().toJson(body), timeout);
    }

    JsonOut PostHttp(String body) throws Exception {
        return PostHttp(body, TimeOut);
    }

    /**
     * The timeout is given in seconds and applied in milliseconds, so the default 20 becomes 20000
     * for both the connect and socket timeouts. A new client is created for each request, and its
     * connection manager is shut down in the finally block even when an exception is thrown.
     */
    JsonOut PostHttp(String body, int timeout) throws Exception {
        JsonOut jsout;
        ByteArrayEntity arrayEntity = new ByteArrayEntity(Func.Compress(body));
        arrayEntity.setContentType("application/octet-stream");
        HttpPost httpPost = new HttpPost(POSTURL + "/appapi.ashx");
        httpPost.setEntity(arrayEntity);

        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams parms = client.getParams();
        HttpConnectionParams.setConnectionTimeout(parms, timeout * 1000);
        HttpConnectionParams.setSoTimeout(parms, timeout * 1000);

        try {
        HttpResponse response = client.execute(httpPost);
        if (response.getStatusLine().getStatusCode() == 200) {
            InputStream in = response.getEntity().getContent();
            // The reply body must be gzip-compressed; GZIPInputStream throws if it is not.
            InputStream is = new GZIPInputStream(in);
            String rst = inputStreamToString(is);
            is.close();
            jsout = new Gson().fromJson(rst, JsonOut.class);
            if (jsout == null) {
                jsout = new JsonOut();
                jsout.error = "返回空值！";
            }
            // An unsuccessful reply with a null error is returned as is, without throwing. A
            // NoToken error becomes a re-login message, and any other error text is rethrown via
            // Func.ThrowExp.
            if (!jsout.success && jsout.error != null) {
                if (jsout.error.contains("NoToken"))
                    Func.ThrowExp("令牌失效，或许有人在其他地方登录，请重新登录？");
                else
                    Func.ThrowExp(jsout.error);
            }
        } else {
            // Any status other than 200 throws, with the status code appended to the message.
            jsout = new JsonOut();
            jsout.error = "返回空值！";
            Func.ThrowExp(jsout.error + " HTTP " + response.getStatusLine().getStatusCode());
        }
        } finally {
            client.getConnectionManager().shutdown();
        }
        return jsout;
    }

    /**
     * Concatenates lines without their terminators and decodes with the platform default charset.
     */
    private String inputStreamToString(InputStream is) throws Exception {
        String s = "";
        String line = "";
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        while ((line = rd.readLine()) != null) {
            s += line;
        }
        return s;
    }
}
