package drarania.webapi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import json.JsonMapper;
import drarania.AccountState;
import drarania.config.ConfigurationManager;
import drarania.util.Environment;
import drarania.util.Logger;
import drarania.webapi.errors.RequestException;
import drarania.webapi.errors.ResponseException;

/**
 * Client for the web API. Each call is an HTTP GET with its arguments in the query string. A call
 * succeeds only if the server answers with HTTP 200 and a JSON body whose "success" is true.
 */
public class DraraniaWebApiV2 {
    private static Logger LOG = Logger.getInstance();
    private final ClientConfig config;
    private static volatile DraraniaWebApiV2 instance = null;

    /**
     * Creates one file-backed instance on first use. The method is synchronized so concurrent
     * first calls still create only one.
     */
    public static synchronized DraraniaWebApiV2 getInstance() {
        if (instance == null) {
            instance = new DraraniaWebApiV2();
        }
        return instance;
    }

    /**
     * Uses fixed in-memory credentials, so nothing is read from or written to disk.
     */
    private DraraniaWebApiV2(String clientId, String accountId, String password) {
        config = new StaticClientConfig(this, accountId, password, clientId);
    }

    public DraraniaWebApiV2() {
        config = APIClientConfig.load();
    }

    /**
     * Returns true if the client is registered according to the current config
     * @return
     */
    public final boolean isRegistered() {
        return config.isRegistered();
    }

    /**
     * Sends a request to the web API to register this account/client ID/password set.
     * This method sets isRegistered to true in the ClientConfig and saves it.
     * @throws IOException If there is a problem with the network
     * @throws RequestException If the response was a failure
     */
    public final void registerDevice() throws IOException, RequestException, ResponseException {
        // The registered flag is set and saved only after the request returns. A failed request
        // leaves it unchanged.
        Map postArgs = new HashMap();
        postArgs.put("id", config.getClientId());
        postArgs.put("token", config.getAccountId());
        postArgs.put("password", config.getPassword());
        postArgs.put("platform", "desktop");
        postArgs.put("version", "2.9.14");
        postArgs.put("name", Environment.getHostName());
        // A long timeout is used here, giving a 10 s read timeout instead of 3 s.
        Map response = request("/device/register.php", postArgs, true);
        config.setRegistered(true);
        config.save();
        LOG.info("Account registered: " + response.toString());
    }

    /**
     * Requests the certs from the API and writes them to the passed files.
     * @param certFile File where the VPN certificate will be written.
     * @param keyFile File where the VPN Key will be written.
     * @throws IOException If there is a problem with the network
     * @throws RequestException If the response was a failure
     */
    public final void writeCertificates(File certFile, File keyFile) throws IOException, RequestException, ResponseException {
        HashMap postArgs = new HashMap();
        postArgs.put("id", config.getClientId());
        Map response = request("/device/authconfig.php", postArgs, false);
        // A missing field becomes a null String, which PrintWriter writes out as the text "null".
        String cert = (String) response.get("certificate");
        String key = (String) response.get("key");
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(certFile);
            writer.print(cert);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        // The writer variable is reused, but the finally above has already closed the cert writer.
        try {
            writer = new PrintWriter(keyFile);
            writer.print(key);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Request the IP address this client is seen at from the Drarania API
     * @throws IOException If there is a problem with the network
     * @throws RequestException If the response was a failure
     * @return The IP address
     */
    public final String getIpAddress() throws IOException, RequestException {
        Map response = request("/device/ip.php", new HashMap(), false);
        return (String) response.get("ip");
    }

    /**
     * Connects to the Drarania API and sends a request for the account
     * state of this client ID, stores the paired flag in the config and
     * returns the response map
     * @throws IOException
     * @throws RequestException
     * @return
     */
    private Map fetchAccountState() throws IOException, RequestException {
        HashMap postArgs = new HashMap();
        postArgs.put("id", config.getClientId());
        Map response = request("/account/state.php", postArgs, false);
        // An absent "is_paired" counts as unpaired. The config is saved after every successful
        // state fetch.
        Boolean paired = (Boolean) response.get("is_paired");
        if (paired != null) {
            if (paired){
                LOG.info("Device is paired to an account: "+response.get("user"));
            }
            config.setPaired(paired);
        } else {
            // No paired flag in the response; treat the device as unpaired.
            LOG.info("Server did not return a paired boolean");
            config.setPaired(false);
        }
        config.save();
        return response;
    }

    /**
     * Fetches the current subscription state for this account
     * @return
     * @throws IOException
     * @throws RequestException
     */
    public final AccountState getAccountTier() throws IOException, RequestException {
        Map accountState = fetchAccountState();
        LOG.info("Accountstate = " + accountState.toString());
        // The same flag is read again from the raw map, with absent treated as false.
        Boolean isPaired = (Boolean) accountState.get("is_paired");
        if (isPaired == null) {
            isPaired = false;
        }
        Boolean hasCredit = (Boolean) accountState.get("has_credit");
        if (hasCredit == null) {
            // fall back to days_remaining when has_credit is missing
            hasCredit = (Integer) accountState.get("days_remaining") >= 0;
        }
        // A premium tier wins regardless of pairing or credit.
        if ("premium".equals((String) accountState.get("tier"))) {
            return AccountState.PREMIUM;
        }
        // Pairing is checked before credit, so an unpaired device never counts as upgradeable.
        if (!isPaired){
            return AccountState.UNPAIRED;
        } else if (hasCredit){
            return AccountState.UPGRADEABLE;
        } else {
            return AccountState.FREE;
        }
    }

    /**
     * Generates the pairing url including the token.
     *
     * @param token The token to include in the URL.
     */
    private static String buildTokenUrl(String token) {
        // The result is the pairing URL plus "?pt=" and the form-encoded token. For example, the
        // token "a b" becomes "?pt=a+b".
        StringBuilder sb = new StringBuilder(ConfigurationManager.getInstance().getPairingUrl());
        sb.append("?pt=");
        try {
            // Escape the token before putting it into the URL.
            String escapedToken;
            escapedToken = URLEncoder.encode(token, "UTF-8");
            sb.append(escapedToken);
        } catch (UnsupportedEncodingException e) {
            LOG.error("Error adding token to URL", e);
            // On this failure the management URL is used without any token.
            sb = new StringBuilder(ConfigurationManager.getInstance().getManagementUrl());
            return sb.toString();
        }

        return sb.toString();
    }

    /**
     * Starts the pairing process by requesting a token from the API. If a token is successfully
     * retrieved, returns the pairing url, including the token.
     *
     * @return a pairing URL including a token. If the token cannot be encoded, the
     * management URL is returned instead.
     */
    public final String startPairing() throws IOException, RequestException, ResponseException {
        Map postArgs = new HashMap();
        postArgs.put("id", config.getClientId());
        postArgs.put("password", config.getPassword());
        Map response = request("/device/startpairing.php", postArgs, false);
        String token = (String) response.get("token");
        return buildTokenUrl(token);
    }

    /**
     * Builds the base URL, then the endpoint, then "?k=v&k=v" with keys and values form-encoded as
     * UTF-8. For example, {"id":"x y"} gives "/account/state.php?id=x+y". Parameter order follows
     * HashMap iteration. All values must be Strings. A null or empty map adds no query string.
     */
    private Map request(String endpoint, Map data, boolean longTimeout) throws IOException, RequestException {
        StringBuilder endpointUrl = new StringBuilder(ConfigurationManager.getInstance().getWebApiUrl());
        endpointUrl.append(endpoint);
        if (data != null) {
            String key;
            boolean firstParam = true;
            Iterator<String> it = data.keySet().iterator();
            while (it.hasNext()) {
                key = it.next();
                if (firstParam) {
                    endpointUrl.append("?");
                    firstParam = false;
                } else {
                    endpointUrl.append("&");
                }
                endpointUrl.append(URLEncoder.encode(key, "UTF-8"));
                endpointUrl.append("=");
                endpointUrl.append(URLEncoder.encode((String) data.get(key), "UTF-8"));
            }
        }
        URL url = new URL(endpointUrl.toString());
        return fetch(url, longTimeout, endpoint);
    }

    /**
     * Every failure ends as a RequestException: unparsable JSON, a missing or non-boolean
     * "success", or "success" false. The ResponseException thrown inside is caught by the generic
     * handler.
     */
    private static Map parseResponse(String response) throws RequestException {
        try {
            Map map = JsonMapper.parse(response);
            if ((Boolean) map.get("success")) {
                return map;
            } else {
                throw new ResponseException();
            }
        } catch (ClassCastException e) {
            throw new RequestException();
        } catch (Exception e) {
            throw new RequestException();
        }
    }

    private Map fetch(URL url, boolean longTimeout, String endpoint) throws IOException, RequestException {
        LOG.info("Sending request to: " + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Only the read timeout is set here. The connect timeout stays at the HttpURLConnection
        // default.
        if (!longTimeout) {
            connection.setReadTimeout(3000);
        } else {
            connection.setReadTimeout(10000);
        }
        connection.addRequestProperty("User-Agent", Environment.getUserAgent());
        // getResponseCode() sends the request, so a non-200 status is reported before any body is
        // read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            LOG.info("Unexpected response code when making API call "
                    + connection.getResponseCode() + ": "
                    + connection.getResponseMessage());
            throw new RequestException();
        }
        LOG.info("API call successful: " + endpoint);
        InputStream response = connection.getInputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(response));
        String inputLine;
        StringBuilder stringBuilder = new StringBuilder();
        // Line breaks are dropped while joining the body, which is harmless for JSON.
        while ((inputLine = in.readLine()) != null) {
            stringBuilder.append(inputLine);
        }
        in.close();
        return DraraniaWebApiV2.parseResponse(stringBuilder.toString());
    }

    /**
     * Simple test routine that registers to an account and requests the
     * cert and keys
     * @param args
     * @throws IOException
     * @throws RequestException
     */
    public static void main(String[] args) throws IOException, RequestException, ResponseException {

        // First we need to create a new client ID and register that client ID
        DraraniaWebApiV2 web = new DraraniaWebApiV2("0CBBBB1B-8E57-480E-8DBA-B4C9258C6375", "yet", "abcdefg");

        // Then we can register this client on an account
        web.registerDevice();

        // Once our client is registered we can request our cert and key
        File authCert = File.createTempFile("drarania", ".cer");
        File authKey = File.createTempFile("drarania", ".key");

        web.writeCertificates(authCert, authKey);

        System.out.println("Cert written to: " + authCert.getAbsolutePath());
        System.out.println("Key written to: " + authKey.getAbsolutePath());

        // You might also want to see if this was a premium account or not
        Map accountState = web.fetchAccountState();
        LOG.info("Accountstate = " + accountState.toString());
        // This checks days_remaining only. getAccountTier decides premium from "tier".
        System.out.println("Is premium? " + ((Integer) accountState.get("days_remaining") >= 0));

        // Let's print the contents of our cert and key
        BufferedReader certReader = new BufferedReader(new FileReader(authCert));
        while (certReader.ready()) {
            System.out.println(certReader.readLine());
        }
        certReader.close();

        System.out.println();

        BufferedReader keyReader = new BufferedReader(new FileReader(authKey));
        while (keyReader.ready()) {
            System.out.println(keyReader.readLine());
        }
        keyReader.close();

        // You may now be interested in knowing the IP you appear to be
        // browsing from
        System.out.println("IP Address: " + web.getIpAddress());
    }
}
