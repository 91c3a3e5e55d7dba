/*
 * Runs one purchase or purchase-authentication flow started by an intent, and finishes with the
 * flow's result as the activity result code. onCreate reads the request extras and copies the
 * deployment XML and the UI strings file from assets into the files directory on first run. It
 * then calls purchaseRequest or authenticatePurchase, depending on the "method" extra. Server
 * responses are cached as files keyed by item ID (itemID.xml for the purchase request,
 * auItemID.xml for authentication), and later dialogs, billing steps and web-service calls read
 * them back instead of taking them as arguments. XML is read by case-insensitive substring search
 * rather than a parser.
 */
package ie.t5.drm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SDKActivity extends Activity {
    
	/**
	 * Names the per-item cache files; it stays 0 when the "itemID" extra is absent, because
	 * Bundle.getInt defaults to 0, and purchaseRequestWS only sends itemid when it is above 0.
	 */
	private int itemID = 0;
    /**
     * Stays null unless the "price" extra is present as a string; a non-numeric string makes
     * Double.valueOf throw, which onCreate catches and turns into result -1.
     */
    private Double price = null;
    private String currency = null;
    private String orderTitle =  null;
    /**
     * Counts SMS messages whose sent broadcast reported RESULT_OK; buySMS compares it with
     * NumMessages to decide whether to send another message or move on to authentication.
     */
    private int numMessagesSent = 0;
    /**
     * Holds the "method" extra, compared ignoring case; besides choosing the flow in onCreate, it
     * decides whether pending authentication results show a dialog or are returned at once.
     */
    private String method = null;	
    /**
     * Set by buyDirect to the HTTP status or -100, or to the direct-bill ResultID;
     * purchaseRequestUpdate sends it as resultid, except for SMS billing, which uses its own
     * codes.
     */
    private int purchaseRequestUpdateResultID = 0;
    /**
     * Last ResultID parsed from an authentication response; the success, failure and pending
     * dialogs pass it to returnResult when dismissed.
     */
    private int authenticatePurchaseResultID = 0;
    private String applicationName;
    /**
     * When true, readFile decrypts and writeStrToFile encrypts any file whose name contains
     * "deploymentFile", using Protector; other cached files stay plain.
     */
    private boolean deploymentEncrypted = false;
    
    /**
     * Static base path for readFile, deleteLocalFile and copyFile; onCreate replaces it with the
     * files directory plus "/" before any file access, which puts it in the same directory that
     * openFileOutput writes to.
     */
    private static String localAPPLocation = "/data/data/";
    private static String currPackageName;
    /**
     * Static so that every dialog can show the application icon loaded in onCreate.
     */
    private static Drawable icon;	
    /**
     * In-memory copy of the deployment file; purchaseRequest may append a SAK element to it and
     * write it back, so later lookups read the updated text.
     */
    private String deploymentXML;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs inside one try, so missing extras (a null Bundle or method), a missing
        // asset or an unparsable price all end the activity with result -1.
        try{
	        Bundle b = getIntent().getExtras();
	        setMethod(b.getString("method"));
	        setItemID(b.getInt("itemID"));
	        String price = b.getString("price");
	        if(price != null){
	        	setPrice(Double.valueOf(price));
	        }
	        setCurrency(b.getString("currency"));
	        setOrderTitle(b.getString("orderTitle"));
	        PackageManager pm = getPackageManager();
	        setCurrPackageName(getPackageName());
	        // Must come before copyFile and readFile, which build their paths from
	        // localAPPLocation.
	        localAPPLocation = getFilesDir() + "/";
	        setIcon(pm.getApplicationIcon(getCurrPackageName()));
	        setApplicationName(String.valueOf(pm.getApplicationLabel(getApplicationInfo())));
	        String deploymentFileName = "deploymentFile.xml";
	        copyFile(deploymentFileName); //Will not overwrite the local unless it doesn't exist  
	        setDeploymentXML(readFile(deploymentFileName));
	        // The UI strings file name is read from the UIDialogueText element, so the deployment
	        // file has to be loaded first.
	        String stringsFileName = getElementValue(this.getDeploymentXML(), "UIDialogueText");
	        copyFile(stringsFileName); //Will not overwrite the local unless it doesn't exist
	        // A method value other than these two starts no flow and calls nothing else.
	        if(this.method.equalsIgnoreCase("PurchaseRequest")){
	        	purchaseRequest();
	        } else if (this.method.equalsIgnoreCase("AuthenticatePurchase")){
	        	authenticatePurchase();
	        }
        }catch(Exception e){
        	e.printStackTrace();
        	returnResult(-1);
        }
        
    }
    
    private String getApplicationName() {
		return applicationName;
	}
    
    private void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
    
    private int getAuthenticatePurchaseResultID() {
		return authenticatePurchaseResultID;
	}

	private void setAuthenticatePurchaseResultID(int authenticatePurchaseResultID) {
		this.authenticatePurchaseResultID = authenticatePurchaseResultID;
	}

	private String getMethod() {
		return method;
	}

	private void setMethod(String method) {
		this.method = method;
	}

	private int getPurchaseRequestUpdateResultID() {
		return purchaseRequestUpdateResultID;
	}

	private void setPurchaseRequestUpdateResultID(
			int purchaseRequestUpdateResultID) {
		this.purchaseRequestUpdateResultID = purchaseRequestUpdateResultID;
	}

	private int getNumMessagesSent() {
		return numMessagesSent;
	}

	private void setNumMessagesSent(int numMessagesSent) {
		this.numMessagesSent = numMessagesSent;
	}

	private String getOrderTitle() {
		return orderTitle;
	}

	private void setOrderTitle(String orderTitle) {
		this.orderTitle = orderTitle;
	}

	private String getCurrency() {
		return currency;
	}

	private void setCurrency(String currency) {
		this.currency = currency;
	}

	private Double getPrice() {
		return price;
	}

	private void setPrice(Double price) {
		this.price = price;
	}

	private int getItemID() {
		return itemID;
	}

	private void setItemID(int itemID) {
		this.itemID = itemID;
	}

	private String getDeploymentXML() {
		return deploymentXML;
	}

	private void setDeploymentXML(String deploymentXML) {
		this.deploymentXML = deploymentXML;
	}

	private String getCurrPackageName() {
		return currPackageName;
	}

	private void setCurrPackageName(String currPackageName) {
		SDKActivity.currPackageName = currPackageName;
	}

	private static Drawable getIcon() {
		return icon;
	}

	private static void setIcon(Drawable icon) {
		SDKActivity.icon = icon;
	}
	
	/**
	 * Calls the authentication service and routes on the ResultID attribute. A response longer
	 * than one character is cached as au<itemID>.xml so the success and failure dialogs can read
	 * its DisplayText. A negative ID shows the failure dialog, 0 or 1 is pending, and 2 shows the
	 * success dialog; higher values do nothing. A response with no ResultID leaves resultID at 0,
	 * so it is handled as pending, and the stored authentication result ID is not updated.
	 */
	private void authenticatePurchase (){   
        String authenticatePurchaseResponse = authenticatePurchaseWS(); // Webservice
        if(authenticatePurchaseResponse != null && authenticatePurchaseResponse.length() > 1){
        	try{            
	        	writeStrToFile("au" + String.valueOf(this.getItemID()) + ".xml", authenticatePurchaseResponse);
        	} catch (Exception e){
        		e.printStackTrace();
            }
        	int resultID = 0;
        	String resultIDStr = getAttributeValue(authenticatePurchaseResponse, "ResultID");
            if (resultIDStr != null){
            	resultID = Integer.parseInt(resultIDStr);
            	setAuthenticatePurchaseResultID(resultID);
            }
            if(resultID < 0){
            	purchaseFailureDialog();
            } else if (resultID == 0 || resultID == 1) { // pending result id
            	if(getMethod().equalsIgnoreCase("PurchaseRequest")){  
	            	String displayText = getElementValue(authenticatePurchaseResponse, "DisplayText");
	            	this.pendingPaymentDialog(displayText);
	    		} else {
	 				returnResult(resultID);
	    		}
            }else if(resultID == 2){
            	purchaseSuccessDialog();
            }
        } else {          
            if (this.getMethod().equalsIgnoreCase("PurchaseRequest")){  
    			this.pendingPaymentDialog(null);
    		} else {
	   		 	// In AuthenticatePurchase mode a missing cached purchase returns -1, while a
	   		 	// failed call returns 0.
	   		 	if("0".equalsIgnoreCase(authenticatePurchaseResponse)){
	   		 		returnResult(-1);
	   		 	} else {
	   		 		returnResult(0);
	   		 	}
    		}
        }
	}
	
	/**
	 * Builds a GET URL from serverURI plus AuthenticatePurchaseWS and adds sak from the deployment
	 * file. It also adds billoptionid, purchaseid and httpdirectrefid from the cached purchase
	 * response, and leaves out a parameter when its value is 0 or null. It returns "0" when the
	 * cached file cannot be read, null on any HTTP or parsing failure, and otherwise the body with
	 * a line separator after each line.
	 */
	private String authenticatePurchaseWS() {
		String authenticatePurchaseURL;   
		String result = null;
		int billOptionID, purchaseID;
		String billMethod = "";	
		String HTTPDirectRefID  = null;
		
		String serverXMLResponse = null;
		try{
			// This file is written by purchaseRequest; an AuthenticatePurchase launch with no
			// earlier request for this item lands here.
			serverXMLResponse = readFile(String.valueOf(this.getItemID()) + ".xml");
		} catch (Exception e){
			e.printStackTrace();
			return "0";
		} 
		try {
			String SAK = getElementValue(this.getDeploymentXML(), "SAK");	
			billOptionID = 0;
			purchaseID = 0;
			if(getAttributeValue(serverXMLResponse, "BillOptionID") != null){
				billOptionID = Integer.valueOf(getAttributeValue(serverXMLResponse, "BillOptionID"));
			}
			if(getAttributeValue(serverXMLResponse, "PurchaseID") != null){
				purchaseID = Integer.valueOf(getAttributeValue(serverXMLResponse, "PurchaseID"));
			}
			if(getAttributeValue(serverXMLResponse, "Method") != null){
				billMethod = getAttributeValue(serverXMLResponse, "Method");
			}
			if(billMethod.equalsIgnoreCase("HTTP Direct")){
				// The RefID element is appended to the cached file by buyButtonFunctionality after
				// a direct-bill call.
				HTTPDirectRefID = getElementValue(serverXMLResponse, "RefID");
			}
			// getElementValue lower-cases both the tag and the text, so "serverURI" here matches
			// the same element that purchaseRequestWS reads as "ServerURI".
			authenticatePurchaseURL = getElementValue(this.getDeploymentXML(), "serverURI");
			authenticatePurchaseURL = authenticatePurchaseURL + getElementValue(this.getDeploymentXML(), "AuthenticatePurchaseWS");
			authenticatePurchaseURL += "?sak="+ SAK;
			authenticatePurchaseURL += (billOptionID != 0) ? "&billoptionid=" + billOptionID : "";
			authenticatePurchaseURL += (purchaseID != 0) ? "&purchaseid=" + purchaseID : "";
			authenticatePurchaseURL += (HTTPDirectRefID != null) ? "&httpdirectrefid=" + HTTPDirectRefID : "";
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParameters);
			// Uri.encode escapes every character except the ones listed, so the URL structure
			// survives; a space in a value becomes %20.
			authenticatePurchaseURL = Uri.encode(authenticatePurchaseURL, ":/?=&");
	 	      HttpGet httpGet = new HttpGet(authenticatePurchaseURL);
	 	      httpGet.setHeader("User-Agent",getUserAgentString(SDKActivity.this));
	 	      HttpResponse response = client.execute(httpGet);
	 	      int statusCode = response.getStatusLine().getStatusCode();
	 	      // Any status other than 200 is reported as null, which authenticatePurchase handles
	 	      // the same as no response.
	 	      if (statusCode != HttpStatus.SC_OK) { return null; }
	 	      InputStream inStream = response.getEntity().getContent();
	 	      BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
	 	      StringBuffer sb = new StringBuffer("");
	 	      String line = "";
	 	      String NL = System.getProperty("line.separator");
	 	      
	 	      while ((line = in.readLine()) != null) {
	 	          sb.append(line + NL);
	 	      }
	 	      in.close();
	 	      result = sb.toString();
		} catch (Exception e) { 
			return null;
		} 
		return result;
	}
	
	/**
	 * Sends the purchase request and routes on ResultID. Zero, negative or missing shows the
	 * no-bill-option dialog. A positive result with Required="true" saves the response and asks
	 * the user to confirm; otherwise the response is saved and authentication runs at once. A null
	 * or one-character response shows the connection-error retry dialog.
	 */
	private void purchaseRequest () {  
        String purchaseRequestResult = purchaseRequestWS(); // Webservice
        if(purchaseRequestResult != null && purchaseRequestResult.length() > 1){
        	int resultID = 0;
        	String resultIDStr = getAttributeValue(purchaseRequestResult, "ResultID");
            if (resultIDStr != null){
            	resultID = Integer.parseInt(resultIDStr);
            }
            if(resultID <= 0){
            	noBillOptionDialog();
            } else {
            	String billingRequired = getAttributeValue(purchaseRequestResult, "Required");
            	if (billingRequired.equalsIgnoreCase("true")){
            		// The SAK already in the deployment file takes precedence; the server's SAK is
            		// used only when the deployment file has none.
            		String SAK = getElementValue(this.getDeploymentXML(), "SAK");
               		if(SAK == null){
            			SAK = getElementValue(purchaseRequestResult, "SAK");
            		}
            		String newDeploymentFile = this.getDeploymentXML();
            		// Appending a raw <SAK> element to the end of the deployment text is enough
            		// for later getElementValue lookups; for example, a response carrying
            		// <SAK>abc</SAK> adds "<SAK>abc</SAK>", and the file is rewritten, encrypted
            		// when deploymentEncrypted is set.
            		if(getElementValue(this.getDeploymentXML(), "SAK") == null){
            			newDeploymentFile += "<SAK>" +  SAK + "</SAK>";
            		}
                    try{
						setDeploymentXML(newDeploymentFile);
	                    writeStrToFile("deploymentFile.xml", getDeploymentXML());
	                    // The cached response must be written before acceptPurchaseDialog, which
	                    // reads DisplayText and TncLink from this file.
	                    writeStrToFile(String.valueOf(this.getItemID()) + ".xml", purchaseRequestResult);
	                    acceptPurchaseDialog();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
            	} else {
            		try{
            		  	writeStrToFile(String.valueOf(this.getItemID()) + ".xml", purchaseRequestResult);
            		} catch(Exception e){
            			e.printStackTrace();
            		}
            		// No confirmation is required here, so the cached response goes straight to
            		// authentication.
            		authenticatePurchase();        	
            	}
            }
        } else {
        	connectionErrorRetryDialog();     
        }
	}
	
	/**
	 * Collects telephony, SIM, network, account and locale details, deployment settings and the
	 * request extras into query parameters of a GET to ServerURI plus PurchaseRequestWS. A value
	 * that is null is left out. networkroaming and wificonnected are always sent as 0 or 1. Any
	 * exception, including one from a telephony call, is logged and returns null.
	 */
	private String purchaseRequestWS() {
		try{
			String emailAccount = null;
			String UBVersion = null;
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			String IMSI = tm.getSubscriberId(); // IMSI - International Mobile Subscriber Identity
			String IMEI = tm.getDeviceId(); // IMEI - International Mobile Equipment Identity
			String platform = "Android";	 
			String consumerID = tm.getLine1Number(); // consumer ID
			String channelID = getElementValue(this.getDeploymentXML(), "ChannelID");
			
			// Build.VERSION.SDK is a string, so it is parsed before comparing; AccountManager
			// lookups run only on ECLAIR and later.
			if(Integer.valueOf(Build.VERSION.SDK)>=Build.VERSION_CODES.ECLAIR){
				AccountManager accountManager = AccountManager.get(this); 
				Account[] accounts = accountManager.getAccountsByType("com.google");
				if(accounts != null && accounts.length > 0){
					// Only the first account of type "com.google" is used, trimmed.
					emailAccount = accounts[0].name.trim(); // account[0] = google account
				}
			} 
			
			String campaign = getElementValue(this.getDeploymentXML(), "Campaign");
			String SAK = getElementValue(this.getDeploymentXML(), "SAK");
			
			ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			int networkRoaming;
			if(tm.isNetworkRoaming()){
				networkRoaming = 1;
			} else {
				networkRoaming = 0; }
			NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			int wifiConnected;
			if (mWifi != null && mWifi.isConnected()) {
				wifiConnected = 1;
			} else {
			wifiConnected = 0;}
			
			String networkCountryIso = null, networkOperator = null, networkOperatorName = null,
					simCountryIso = null, simOperator = null, simOperatorName = null;
			// Operator and country values are read only when the SIM is ready; otherwise they stay
			// null and are omitted. ISO codes are upper-cased, for example "ie" becomes "IE".
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				networkCountryIso = tm.getNetworkCountryIso().toUpperCase();
				networkOperator = tm.getNetworkOperator();
				networkOperatorName = tm.getNetworkOperatorName();
				simCountryIso = tm.getSimCountryIso().toUpperCase();
				simOperator = tm.getSimOperator();
				simOperatorName = tm.getSimOperatorName();
			} 

			String countryAutoDetect = getElementValue(this.getDeploymentXML(), "CountryAutoDetect");
			String deploymentID = getElementValue(this.getDeploymentXML(), "DeploymentID");
			Locale localeObj = Locale.getDefault();
			String locale = localeObj.getLanguage();
			// Produces "language-COUNTRY" when both parts are non-empty, for example "en-IE";
			// otherwise just the language, such as "en".
			if(locale != null && locale.length() > 0 && localeObj.getCountry() != null && localeObj.getCountry().length() > 0){
				locale += "-" + localeObj.getCountry();
			}
			UBVersion = getElementValue(this.getDeploymentXML(), "UBVersion");
			String simSerialNumber = tm.getSimSerialNumber();
			String purchaseRequestURL;
			
			purchaseRequestURL = getElementValue(this.getDeploymentXML(), "ServerURI");
			purchaseRequestURL += getElementValue(this.getDeploymentXML(), "PurchaseRequestWS");
			
			purchaseRequestURL += "?platform=" + platform;
			purchaseRequestURL += (IMSI != null) ? "&imsi=" + IMSI : "";
			purchaseRequestURL += (IMEI != null) ? "&imei=" + IMEI : "";
			purchaseRequestURL += (consumerID != null) ? "&consumerid=" + consumerID : "";
			purchaseRequestURL += (channelID != null) ? "&channelid=" + channelID : "";
			purchaseRequestURL += (emailAccount != null) ? "&emailaccount=" + emailAccount : "";
			purchaseRequestURL += (campaign != null) ? "&campaign=" + campaign : "";
			purchaseRequestURL += (SAK != null) ? "&sak=" + SAK: "";
			purchaseRequestURL += (networkCountryIso != null) ? "&networkcountryiso=" + networkCountryIso: "";
			purchaseRequestURL += (networkOperator != null) ? "&networkoperator=" + networkOperator: "";
			purchaseRequestURL += (networkOperatorName != null) ? "&networkoperatorname=" + networkOperatorName: "";
			purchaseRequestURL += (simCountryIso != null) ? "&simcountryiso=" + simCountryIso: "";
			purchaseRequestURL += (simOperator != null) ? "&simoperator=" + simOperator: "";
			purchaseRequestURL += (simOperatorName != null) ? "&simoperatorname=" + simOperatorName: "";
			purchaseRequestURL += "&networkroaming=" + networkRoaming;
			purchaseRequestURL += "&wificonnected=" + wifiConnected;
			purchaseRequestURL += (countryAutoDetect != null) ? "&countryautodetect=" + countryAutoDetect: "";
			purchaseRequestURL += (deploymentID != null) ? "&deploymentid=" + deploymentID: "";
			purchaseRequestURL += (locale != null) ? "&locale=" + locale: "";
			purchaseRequestURL += (UBVersion != null) ? "&ubversion=" + UBVersion: "";
			purchaseRequestURL += (simSerialNumber != null) ? "&simserialnumber=" + simSerialNumber: "";
			purchaseRequestURL += (this.getItemID() > 0) ? "&itemid=" + this.getItemID() : "";
			purchaseRequestURL += (this.getPrice() != null) ? "&price=" + this.getPrice() : "";
			purchaseRequestURL += (this.getCurrency() != null) ? "&currency=" + this.getCurrency() : "";
			purchaseRequestURL += (this.getOrderTitle() != null) ? "&ordertitle=" + this.getOrderTitle() : "";
			
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient client = new DefaultHttpClient(httpParameters);
			purchaseRequestURL = Uri.encode(purchaseRequestURL, ":/?=&");
		    HttpGet httpGet = new HttpGet(purchaseRequestURL);
		    httpGet.setHeader("User-Agent",getUserAgentString(SDKActivity.this));
	        HttpResponse response = client.execute(httpGet);

	        int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode != HttpStatus.SC_OK) {return null;}

	        InputStream inStream = response.getEntity().getContent();
	        BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

	        StringBuffer sb = new StringBuffer("");
	        String line = "";
	        String NL = System.getProperty("line.separator");
	        while ((line = in.readLine()) != null) {
	            sb.append(line + NL);
	        }
	        in.close();
	        return sb.toString();
		}catch (Exception e) { 
				e.printStackTrace();
				return null;
		} 
	}
	
	/**
	 * Obtains the default WebView user agent. It first tries the two-argument WebSettings
	 * constructor by reflection with a null WebView, which avoids building a view. If that
	 * constructor is missing or throws, it falls back to constructing a WebView, which has to
	 * happen on the UI thread.
	 */
	private static String getUserAgentString(Context context) {
		  try {
		    Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
		    constructor.setAccessible(true);
		    try {
		      WebSettings settings = constructor.newInstance(context, null);
		      return settings.getUserAgentString();
		    } finally {
		      // Access is switched back off in finally, so it is reset even when newInstance
		      // throws.
		      constructor.setAccessible(false);
		    }
		  } catch (Exception e) {
		    return new WebView(context).getSettings().getUserAgentString();
		  }
		}	
	
	/**
	 * Shows the terms page in a WebView inside a dialog that only appears once the page finishes
	 * loading, through tncWebviewClient. The neutral button closes it and reopens
	 * acceptPurchaseDialog. A progress dialog covers the load until progress reaches 100.
	 */
	private void tncView() {
		// Get tnc data
		WebView tncWebView = new WebView (this);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(tncWebView);
        dialog.setNeutralButton(getUIString(2),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                acceptPurchaseDialog();
            }
        });
        dialog.setCancelable(false);
        AlertDialog alertDialog = dialog.create();
        tncWebView.setWebChromeClient(new WebChromeClient() {
        	
             // This field initializer runs when the WebChromeClient is constructed, so the
             // progress dialog appears before loadUrl is called.
             ProgressDialog pd = ProgressDialog.show(SDKActivity.this,"","Loading. Please wait...");
             public void onProgressChanged(WebView view, int newProgress) {
              super.onProgressChanged(view, newProgress);
              pd.setProgress(newProgress);
              if(newProgress==100) {
               pd.dismiss();
              } else {
               pd.setProgress(newProgress);
              }
             }
        });
        tncWebView.setWebViewClient(new tncWebviewClient(alertDialog));
        tncWebView.getSettings().setJavaScriptEnabled(true);
        tncWebView.getSettings().setSupportZoom(true);
        tncWebView.getSettings().setBuiltInZoomControls(true);
        String serverXML = null;
		try{
			serverXML = readFile(this.getItemID() + ".xml");
		} catch (Exception e) { e.printStackTrace(); }	
		// Lookup is case-insensitive, so this finds the same element that acceptPurchaseDialog
		// checks as "TncLink"; a failed read leaves serverXML null, and getElementValue then
		// returns null.
		String tncURL = getElementValue(serverXML, "TnCLink");
        tncWebView.loadUrl(tncURL);
	 }
	
	/**
	 * Holds a prebuilt dialog and shows it from onPageFinished, so the dialog containing the
	 * WebView appears only once a page has loaded; buyOnline reuses it for the billing page.
	 */
	private class tncWebviewClient extends WebViewClient{
		AlertDialog dialog;
		public tncWebviewClient(AlertDialog alertDialog) {
			dialog = alertDialog;
		}
		public void onPageFinished(WebView view, String url) {
			dialog.show();
		}
	}
	
	/**
	 * Runs the billing step chosen by the Method attribute of the cached purchase response: "HTTP
	 * Direct", "HTTP Online" or "SMS", compared ignoring case; any other value does nothing.
	 */
	private void buyButtonFunctionality(){
		 String serverXML = null;
		 String directBillURL = null;
		 try{
			serverXML = readFile(String.valueOf(this.getItemID()) + ".xml");
		 }catch (Exception e) { e.printStackTrace(); }
		 String billMethod = getAttributeValue(serverXML, "Method");
		 
		 if(billMethod.equalsIgnoreCase("HTTP Direct")){
			 directBillURL = getElementValue(serverXML, "DirectBillURL");  
			 
			 String buyXMLResponse = buyDirect(directBillURL);
			 
			 if(buyXMLResponse != null){
				  // The direct-bill response must carry a numeric ResultID; parseInt throws on a
				  // missing value.
				  int resultID =  Integer.parseInt(getAttributeValue(buyXMLResponse, "ResultID"));
				  if(resultID > 0 || getAttributeValue(buyXMLResponse, "RefID") != null){
					  int refID = Integer.parseInt(getAttributeValue(buyXMLResponse, "RefID"));  
					  setPurchaseRequestUpdateResultID(resultID);
					  // RefID is appended as an element so that authenticatePurchaseWS and
					  // purchaseRequestUpdate can read it with getElementValue.
					  serverXML += "<RefID>" +  refID + "</RefID>";
				  }
				try{
					  // The cache is rewritten even when no RefID was added, before either branch
					  // reads it again.
					  writeStrToFile(String.valueOf(this.getItemID()) + ".xml", serverXML);
			    } catch(Exception e){
	            	 e.printStackTrace();
			    }
				// A positive ResultID goes on to authentication; otherwise the failure is reported
				// and purchaseRequestUpdate deletes the cached file before the retry dialog
				// appears.
				if(resultID > 0 ){ // Exit w/o update
				   authenticatePurchase();
				} else { // Exit w/ update
					purchaseRequestUpdate();
					unableToProcessBillingDialog();	
				}
			 } else {
				 // buyDirect has already stored the HTTP status or -100 as the result ID that this
				 // update sends.
				 purchaseRequestUpdate(); // result update web service
				 unableToProcessBillingDialog();
			 } 		 
		 }else if (billMethod.equalsIgnoreCase("HTTP Online")){
			 String onlineBillURL = getElementValue(serverXML, "OnlineBillURL");  
			 buyOnline(onlineBillURL);	 			 
		 }else if(billMethod.equalsIgnoreCase("SMS")){
			 buySMS();
		 }
	}
	
	/**
	 * Calls the direct-bill URL with a client that has no timeouts or User-Agent header set. On
	 * 200 it returns the body. Any other status is stored as the update result ID, for example
	 * 404, and null is returned; an exception stores -100.
	 */
	private String buyDirect(String directBillURL){
		BufferedReader in = null; 
		String xmlResponse = null;
		try {
		    HttpClient client = new DefaultHttpClient();
		    HttpGet request = new HttpGet();
		    request.setURI(new URI(directBillURL));
		    HttpResponse response = client.execute(request);
		    in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		    int statusCode = response.getStatusLine().getStatusCode();
		    if (statusCode == HttpStatus.SC_OK) {	     
				 StringBuffer sb = new StringBuffer("");
				 String line = "";
				 String NL = System.getProperty("line.separator");
				 while ((line = in.readLine()) != null) {
					 sb.append(line + NL);
				 }
				 in.close();
				 xmlResponse = sb.toString();
				 if (in != null) {
				        in.close();
				     }
			}else{
				this.setPurchaseRequestUpdateResultID(statusCode);
				return null;
			} 
		} catch ( Exception e) {
			this.setPurchaseRequestUpdateResultID(-100);
			return null;
		}
		return xmlResponse;	
	}
	
	/**
	 * Sends one SMS per call and continues from the sent broadcast. Each RESULT_OK increments the
	 * count, calls buySMS again for the next message, then unregisters its own receiver. With
	 * NumMessages 2, the first call sends and the count becomes 1, the second sends and it becomes
	 * 2, and the third call sees 2 is not below 2, shows a toast and authenticates. Any other
	 * result code reports the failure and shows the retry dialog.
	 */
	private void buySMS() {
		 String serverXML = null;
		try{
			serverXML = readFile(String.valueOf(this.getItemID()) + ".xml");
		 }catch (Exception e) { e.printStackTrace(); }
		String destAddress = getElementValue(serverXML, "DestAddress");
		// NumMessages must be present and numeric, or parseInt throws.
		int numMessages = Integer.parseInt(getElementValue(serverXML, "NumMessages"));
		String SMSMessage = getElementValue(serverXML, "SMSMessage");
		if(this.getNumMessagesSent() < numMessages){  
			String SENT = "SMS_SENT";
		    // Each call registers a new receiver for the same "SMS_SENT" action and uses request
		    // code 0 for the PendingIntent.
		    PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
		        new Intent(SENT), 0);
		    //---when the SMS has been sent---
		    registerReceiver(new BroadcastReceiver(){
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            switch (getResultCode())
		            {
		                case Activity.RESULT_OK:
		                    SDKActivity.this.setNumMessagesSent(SDKActivity.this.getNumMessagesSent() + 1);
		                    SDKActivity.this.buySMS();
		                    SDKActivity.this.unregisterReceiver(this);
		                    break;
		                default:
		                    Toast.makeText(getBaseContext(), "Generic failure", 
		                            Toast.LENGTH_SHORT).show();
							purchaseRequestUpdate(); // result update WS
							unableToProcessBillingDialog();	
		                    break;              
		            }
		        }
		    }, new IntentFilter(SENT));  
		    SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(destAddress, null, SMSMessage, sentPI, null);  
		}else{
			Toast.makeText(getBaseContext(), "SMS(s) sent", 
                       Toast.LENGTH_SHORT).show();
			authenticatePurchase();
		}	
	}
	
	/**
	 * Loads the online billing page in a WebView dialog, following the same pattern as tncView.
	 * The neutral button runs authenticatePurchase, so the server's authentication response
	 * decides whether the payment went through.
	 */
	private void buyOnline(String onlineBillURL){
		WebView onlineBillWebView = new WebView (this);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(onlineBillWebView);
        dialog.setNeutralButton(getUIString(2),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                authenticatePurchase();
            }
        });
        dialog.setCancelable(false);
        AlertDialog alertDialog = dialog.create();
        onlineBillWebView.setWebChromeClient(new WebChromeClient() {
        	
             ProgressDialog pd = ProgressDialog.show(SDKActivity.this,"","Loading. Please wait...");
             public void onProgressChanged(WebView view, int newProgress) {
              super.onProgressChanged(view, newProgress);
              pd.setProgress(newProgress);
              if(newProgress==100) {
               pd.dismiss();
              }else {
               pd.setProgress(newProgress);
              }
             }
        });
        onlineBillWebView.setWebViewClient(new tncWebviewClient(alertDialog));
        onlineBillWebView.getSettings().setJavaScriptEnabled(true);
        onlineBillWebView.getSettings().setSupportZoom(true);
        onlineBillWebView.getSettings().setBuiltInZoomControls(true);
        onlineBillWebView.loadUrl(onlineBillURL);
	}
	
	/**
	 * Reports a failed or cancelled billing attempt to ServerURI plus PurchaseUpdateWS. It sends
	 * the update result ID, except for SMS, where -102 is sent (with the sent count) when more
	 * than one message is configured and -101 otherwise. The response is ignored. The cached
	 * purchase file is deleted whether the call succeeds or throws, so the next purchaseRequest
	 * starts from a fresh response.
	 */
	private void purchaseRequestUpdate () {  
		 try{  
		     String serverXMLResponse = readFile(String.valueOf(this.getItemID()) + ".xml");
		     String SAK = getElementValue(this.getDeploymentXML(), "SAK");
		     int billOptionID = 0;
		     if(getAttributeValue(serverXMLResponse, "BillOptionID") != null){
				  billOptionID = Integer.valueOf(getAttributeValue(serverXMLResponse, "BillOptionID"));
		     }
		     int purchaseID = 0;
		     if(getAttributeValue(serverXMLResponse, "PurchaseID") != null){
				 purchaseID = Integer.valueOf(getAttributeValue(serverXMLResponse, "PurchaseID"));
		     }
		     int resultID = this.getPurchaseRequestUpdateResultID();
		     String HTTPDirectResult = null;
		     int HTTPDirectRefID = 0;
			 // Only 0 is omitted from the query, so for non-SMS methods this -1 is sent as is; for
			 // SMS with a count still at 0 the parameter is left out.
			 int numMessagesSent = -1;
			 
			 String billMethod = getAttributeValue(serverXMLResponse, "Method");
			 if(billMethod.equalsIgnoreCase("HTTP Direct")){
				  // For direct billing the DirectBillURL value is sent as httpdirectresult, along
				  // with any RefID appended by buyButtonFunctionality.
				  HTTPDirectResult = getElementValue(serverXMLResponse, "DirectBillURL");
					 if(getElementValue(serverXMLResponse, "RefID")!=null){
					   HTTPDirectRefID = Integer.valueOf(getElementValue(serverXMLResponse, "RefID"));
				 }
			 } else if (billMethod.equalsIgnoreCase("SMS")){
				 int numMessages = Integer.valueOf(getElementValue(serverXMLResponse, "NumMessages"));
				 if(numMessages > 1){
					 resultID = -102;
					 numMessagesSent = this.getNumMessagesSent();
				 } else {
					 resultID = -101;
				 }
			 }
	         String purchaseRequestUpdateURL = getElementValue(this.getDeploymentXML(), "ServerURI");
	         purchaseRequestUpdateURL += getElementValue(this.getDeploymentXML(), "PurchaseUpdateWS");
	         purchaseRequestUpdateURL +=  "?sak=" + SAK;
	         purchaseRequestUpdateURL += (billOptionID != 0) ? "&billoptionid=" + billOptionID : "";
	         purchaseRequestUpdateURL += (purchaseID != 0) ? "&purchaseid=" + purchaseID : "";
	         // When no billing step has set a result ID, for example when the user cancels in
	         // acceptPurchaseDialog, it is still 0 and resultid is omitted.
	         purchaseRequestUpdateURL += (resultID != 0) ? "&resultid=" + resultID : "";
	         purchaseRequestUpdateURL += (HTTPDirectResult != null) ? "&httpdirectresult=" + HTTPDirectResult : "";
	         purchaseRequestUpdateURL += (HTTPDirectRefID != 0) ? "&httpdirectrefid=" + HTTPDirectRefID : "";
		     purchaseRequestUpdateURL += (numMessagesSent != 0) ? "&nunmessagessent=" + numMessagesSent: "";
	         
	         HttpParams httpParameters = new BasicHttpParams();
			 // Set the timeout in milliseconds until a connection is established.
			 int timeoutConnection = 10000;
			 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			 // Set the default socket timeout (SO_TIMEOUT) 
			 // in milliseconds which is the timeout for waiting for data.
			 int timeoutSocket = 30000;
			 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			 HttpClient client = new DefaultHttpClient(httpParameters);
					 
			 purchaseRequestUpdateURL = Uri.encode(purchaseRequestUpdateURL, ":/?=&");
		     HttpGet httpGet = new HttpGet(purchaseRequestUpdateURL);
		     httpGet.setHeader("User-Agent",getUserAgentString(SDKActivity.this));
		     client.execute(httpGet);
		     deleteLocalFile(String.valueOf(this.getItemID()) + ".xml");
		} catch (Exception e){
               deleteLocalFile(String.valueOf(this.getItemID()) + ".xml");
 			  e.printStackTrace();
		}
	}
	
	/**
	 * Shown when the purchase request gets no usable response. Retry deletes the cached file
	 * before calling purchaseRequest again, so a stale response is not reused; cancel finishes
	 * with -1. Its texts come from UI strings 4, 5 and 9.
	 */
	private void connectionErrorRetryDialog() {
		String retry = getUIString(4);
	    String cancel = getUIString(5);
	    String connectionErrorText = getUIString(9);        
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    dialog.setPositiveButton(retry,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	deleteLocalFile(String.valueOf(SDKActivity.this.getItemID()) + ".xml");
	        	SDKActivity.this.purchaseRequest();
	            
	        }
	    });
	    dialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            SDKActivity.this.returnResult(-1);
	        }
	    });
	    dialog.setCancelable(false);
	    AlertDialog alertDialog = dialog.create();
	    alertDialog.setTitle(this.getApplicationName());
	    alertDialog.setMessage(connectionErrorText);
	    alertDialog.setIcon(SDKActivity.getIcon());
	    alertDialog.show();
	}
	
	/**
	 * Asks the user to confirm the purchase described by DisplayText in the cached response. The
	 * positive button starts billing, and the negative button reports the cancellation and returns
	 * -1. A terms button is added only when the response has a TncLink; its label comes from the
	 * tnc element, or UI string 18 when that element is absent.
	 */
	private void acceptPurchaseDialog(){
		 String serverXML = null;
		   try{
		       serverXML = readFile(String.valueOf(this.getItemID()) + ".xml");
		   } catch (Exception e) { e.printStackTrace(); }
       AlertDialog.Builder dialog = new AlertDialog.Builder(this);
       dialog.setPositiveButton(getUIString(3),new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
              // Buy button functionality
        	   buyButtonFunctionality();
           }
       });
       dialog.setNegativeButton(getUIString(5), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
        	   SDKActivity.this.purchaseRequestUpdate();
               SDKActivity.this.returnResult(-1);
           }
       });
       // Matching is case-insensitive, so this is the same element that tncView loads as
       // "TnCLink".
       String tncLink = getElementValue(serverXML, "TncLink");
       if(tncLink != null){
	       String tncText = getElementValue(serverXML, "tnc");
	       if(tncText == null){
	    	   tncText =  getUIString(18);
	       }     
	       dialog.setNeutralButton(tncText,new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   SDKActivity.this.tncView();    
	           }
	       });
       }
       dialog.setCancelable(false);
       AlertDialog alertDialog = dialog.create();
       alertDialog.setTitle(this.getApplicationName());
       alertDialog.setMessage(getElementValue(serverXML, "DisplayText") + "\n"); 
       alertDialog.setIcon(SDKActivity.getIcon());
       alertDialog.show();
	}
	 
	/**
	 * Shown when the purchase request returns a ResultID of 0 or less. Retry deletes the cached
	 * file and repeats the request; cancel finishes with -1.
	 */
	private void noBillOptionDialog(){
       AlertDialog.Builder dialog = new AlertDialog.Builder(this);
       dialog.setPositiveButton(getUIString(4),new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
        	     deleteLocalFile(String.valueOf(SDKActivity.this.getItemID()) + ".xml");
                 SDKActivity.this.purchaseRequest();
                
           }
       });
       dialog.setNegativeButton(getUIString(5), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               SDKActivity.this.returnResult(-1);
           }
       });
       dialog.setCancelable(false);
       AlertDialog alertDialog = dialog.create();
       alertDialog.setTitle(this.getApplicationName());
       alertDialog.setMessage(getUIString(10) + "\n");
       alertDialog.setIcon(SDKActivity.getIcon());
       alertDialog.show();
	}
	
	/**
	 * Every caller in this class runs purchaseRequestUpdate first, which has already deleted the
	 * cached file, so retry can call purchaseRequest directly.
	 */
	private void unableToProcessBillingDialog(){
       AlertDialog.Builder dialog = new AlertDialog.Builder(this);
       dialog.setPositiveButton(getUIString(4),new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
                SDKActivity.this.purchaseRequest();      
           }
       });
       dialog.setNegativeButton(getUIString(5), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               SDKActivity.this.returnResult(-1);
           }
       });
       dialog.setCancelable(false);
       AlertDialog alertDialog = dialog.create();
       alertDialog.setTitle(this.getApplicationName());
       alertDialog.setMessage(getUIString(11) + "\n");
       alertDialog.setIcon(SDKActivity.getIcon());
       alertDialog.show();
	}
	
	/**
	 * Reads DisplayText from the cached authentication response; a read failure is ignored and UI
	 * string 12 is used instead. OK deletes both cache files and returns the stored authentication
	 * result, which is 2 on this path.
	 */
	private void purchaseSuccessDialog(){
		String serverResponse = null;
		try {
			serverResponse = readFile("au" + this.getItemID() + ".xml");
		} catch (Exception e) {
		}
		String displayText = getElementValue(serverResponse, "DisplayText");
		if(displayText == null){
			displayText = getUIString(12);
		}
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    dialog.setNeutralButton(getUIString(1), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	deleteLocalFile(String.valueOf(SDKActivity.this.getItemID()) + ".xml");
	        	deleteLocalFile("au" + SDKActivity.this.getItemID() + ".xml");
	        	SDKActivity.this.returnResult(SDKActivity.this.getAuthenticatePurchaseResultID());
	        	
	        }
	    });
	    dialog.setCancelable(false);
	    AlertDialog alertDialog = dialog.create();
	    alertDialog.setTitle(this.getApplicationName() + "\n");
	    alertDialog.setMessage(displayText + "\n");
	    alertDialog.setIcon(SDKActivity.getIcon());
	    alertDialog.show();
	}
	
	/**
	 * Same as the success dialog but reached for negative ResultIDs, with UI string 13 as the
	 * fallback text and the negative ID returned.
	 */
	private void purchaseFailureDialog(){
		String serverResponse = null;
		try {
			serverResponse = readFile("au" + this.getItemID() + ".xml");
		} catch (Exception e) { e.printStackTrace(); }
		String displayText = getElementValue(serverResponse, "DisplayText");
		if(displayText == null){
			displayText = getUIString(13);
		}
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    dialog.setNeutralButton(getUIString(1), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	deleteLocalFile(String.valueOf(SDKActivity.this.getItemID()) + ".xml");
	        	deleteLocalFile("au" + SDKActivity.this.getItemID() + ".xml");
	        	SDKActivity.this.returnResult(SDKActivity.this.getAuthenticatePurchaseResultID());
	        	
	        }
	    });
	    dialog.setCancelable(false);
	    AlertDialog alertDialog = dialog.create();
	    alertDialog.setTitle(this.getApplicationName());
	    alertDialog.setMessage(displayText + "\n");
	    alertDialog.setIcon(SDKActivity.getIcon());
	    alertDialog.show();
	}
	
	/**
	 * Returns the stored authentication result without deleting cache files, since returnResult
	 * only deletes them for 2, so a later AuthenticatePurchase launch can still read the cached
	 * purchase. When reached after no response, that result may still be its initial 0.
	 */
	private void pendingPaymentDialog(String displayText){
		if(displayText == null){
			displayText = getUIString(14);
		}
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    dialog.setNeutralButton(getUIString(1), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	SDKActivity.this.returnResult(SDKActivity.this.getAuthenticatePurchaseResultID());
	        }
	    });
	    dialog.setCancelable(false);
	    AlertDialog alertDialog = dialog.create();
	    alertDialog.setTitle(this.getApplicationName());
	    alertDialog.setMessage(displayText + "\n");
	    alertDialog.setIcon(SDKActivity.getIcon());
	    alertDialog.show();
	}
    
    /**
     * Finds "\"N\">" in the lower-cased language block and returns the original-case text up to
     * the next "</string". For example, with N=7 and <string name="7">Hello</string>, it returns
     * "Hello". The quote before N keeps 1 from matching "11". getUIXML returning null makes this
     * throw.
     */
    private String getUIString(int StringNumber){
		String UIStrings = this.getUIXML();
		String UIStringTemp = UIStrings.toLowerCase();
		String StringNumberAtt = "\"" + StringNumber + "\">";
		int i = UIStringTemp.indexOf(StringNumberAtt);
		int j = UIStringTemp.indexOf("</string", i);
		return UIStrings.substring(i + StringNumberAtt.length(), j);
	}
	
	/**
	 * Picks the UI language from elements lang1 to lang5 of the lower-cased deployment text,
	 * comparing the part before "-" with the device language; the first match wins, and setting i
	 * to 1000 ends the loop. It then returns the UI file text from that locale's first occurrence
	 * up to the next "</language>". Any failure returns null.
	 */
	private String getUIXML(){
		String localeStr = null;
		try{
			boolean match = false;
			Locale locale = Locale.getDefault();
			String localeLang = locale.getLanguage();
			// get local from deployment file
			String XMLTemp = this.getDeploymentXML();
			XMLTemp = XMLTemp.toLowerCase();
			String[] langs = new String[5];	
			try{
				for (int i = 0; i < 5; i++){
					langs[i] = getElementValue(XMLTemp, "lang" + (i + 1));
					// A missing lang element or one without "-" throws here, which skips all later
					// slots and falls back to "en-us"; for example, a device language "fr" matches
					// lang2 "fr-FR" only if lang1 is present and well formed.
					localeStr = langs[i].substring(0, langs[i].indexOf("-"));
					if(localeStr.equalsIgnoreCase(localeLang)){
						match = true;
						localeStr = langs[i];
						i = 1000;
					}
				}
				if(!match){ localeStr = "en-us";}
			}catch (Exception e){
				// defaults to english if no match
				localeStr = "en-us";
			}
			// get correct set of UI strings from UI file
			String uiFileName = getElementValue(this.getDeploymentXML(), "UIDialogueText");
			String UIFileContent = readFile(uiFileName);
			String UIFileContentTemp = UIFileContent.toLowerCase();
			// localeStr is lower case, because it came from lower-cased text or the fixed default,
			// so it is searched for in the lower-cased file content.
			int i = UIFileContentTemp.indexOf(localeStr);
			int j = UIFileContentTemp.indexOf("</language>", i);
			String UIStrings = UIFileContent.substring(i, j);
			return UIStrings;
		} catch(Exception e){
				return null;
		}
	}
	
	/**
	 * Returns the value of the first name="..." match anywhere in the text, ignoring case, or null
	 * if the text or the name is missing. For example, with ResultID="2" the search finds
	 * resultid=" and returns "2". Because this is a plain substring search, a name that ends
	 * another attribute's name can match that attribute instead.
	 */
	private static String getAttributeValue(String XMLContent, String attribute) {
		attribute = attribute.toLowerCase();
		if(XMLContent == null){
			return null;
		}
		String XMLContentTemp = XMLContent.toLowerCase();
		attribute += "=\"";
		int attributeIndex = XMLContentTemp.indexOf(attribute);
		if (attributeIndex < 0) {
			return null; // Attribute not found
		}
		attributeIndex += attribute.length();
		int secondQuoteIndex = XMLContentTemp.indexOf("\"", attributeIndex + 1);
		String result = XMLContent.substring(attributeIndex,secondQuoteIndex);
	    result = result.replace("\"", "");
		return result;
	}
	
	/**
	 * Returns the trimmed text between the first <element> and the first </element>, ignoring case
	 * but keeping the original case of the value. Quotes are removed and &amp; and &#163; are
	 * unescaped; for example, "<SAK> abc </SAK>" gives "abc". An absent end tag, empty content or
	 * any exception, including null input, gives null. Tags with attributes are not matched,
	 * because the search is for "<name>".
	 */
	private static String getElementValue(String XMLContent, String element) {
		try {
			String XMLContentTemp = XMLContent.toLowerCase();
			element = element.toLowerCase();
			element = "<" + element + ">";  //<element>
			String elementEndTag = new StringBuffer(element).insert(1, "/").toString(); //</element>
			int elementStartIndex = XMLContentTemp.indexOf(element) + element.length();
			int elementEndIndex = XMLContentTemp.indexOf(elementEndTag);
			if (elementEndIndex <= 0) {
				return null; // Element not found
			}
			String result = XMLContent.substring(elementStartIndex, elementEndIndex);
			result = result.replace("\"", "");
			if(result.contains("&amp;")){
				result = result.replace("&amp;", "&");
			}
			if(result.contains("&#163;")){
				result = result.replace("&#163;", "\u00a3");
			}
			result = result.trim();
			if(result.length() <= 0){
				return null;
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads a file from the files directory as UTF-8 and adds a line separator after every line,
	 * so the result always ends with one; deployment files are decrypted when deploymentEncrypted
	 * is set.
	 */
	private String readFile(String fileName) throws Exception {
		String fileFullPath = localAPPLocation + fileName;
	    String encoding = "UTF-8";
		BufferedReader reader = new BufferedReader(
			    new InputStreamReader(new FileInputStream (fileFullPath), encoding));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");
		while((line = reader.readLine()) != null){
		    stringBuilder.append(line);
		    stringBuilder.append(ls);
		}
		String str = stringBuilder.toString();
		if (deploymentEncrypted && fileName.contains("deploymentFile")){
			str = Protector.decrypt(str);
		}
		return str;
	}
	
	/**
	 * Overwrites the named file in the app's private files directory, the same directory readFile
	 * reads from; deployment files are encrypted first when deploymentEncrypted is set.
	 */
	private void writeStrToFile(String fileName, String str) throws Exception {
		if(deploymentEncrypted && fileName.contains("deploymentFile")) {
			str = Protector.encrypt(str);
		}
		FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);
		fos.write(str.getBytes());
		fos.flush();
		fos.close();		
	}
	
	/**
	 * Does nothing when the file is absent, so callers may delete a cache file more than once.
	 */
	private static void deleteLocalFile(String fileName){
		String fileFullPath = localAPPLocation + fileName;
	    File file = new File(fileFullPath);
	    if (file.exists()) { file.delete(); }
	}
	
	/**
	 * A missing asset makes getAssets().open throw IOException, which reaches onCreate and ends
	 * the activity with -1. The copy runs in 1024-byte chunks until read returns no more bytes.
	 */
	private void copyFile(String fileName) throws IOException {
		// Only copy from assets if it doesn't exist locally 
		File file = new File(localAPPLocation + fileName);
		if(!file.exists()) {
			InputStream in = getAssets().open(fileName);
			String outFileName = file.getName();
			FileOutputStream fos = openFileOutput(outFileName, Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
			    fos.write(buf, 0, len);
			}
			fos.close();
			in.close();
		}
	}
           
    /**
     * The flow's ID is used directly as the activity result code. Callers compare raw values: -1
     * equals Activity.RESULT_OK and 0 equals Activity.RESULT_CANCELED.
     */
    protected void returnResult(int resultID){
    	if(resultID == 2){ // Delete local storage only if a purchase is complete
    		deleteLocalFile(this.getItemID() + ".xml");
    		deleteLocalFile("au" + this.getItemID() + ".xml");
    	}
        setResult(resultID);
        this.finish();
    }
}
