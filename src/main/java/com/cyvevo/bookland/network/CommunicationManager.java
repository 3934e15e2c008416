/*
 * Builds, signs and sends the store's HTTP API requests through one shared instance and turns the
 * replies into model objects. Each public call starts from a fresh parameter map from
 * getBaseParams and adds its own parameters. The request then goes out either as a plain signed
 * request or through executeAuthorizedRequest, which adds the account's access token, signs, and
 * on a 401 revalidates the session and retries. prepareRequestUrl is the common step: it fills the
 * language slot in the path, swaps in the configured store host, writes the non-form parameters to
 * the query and appends a signature from getSignature computed over all parameters. Login state
 * and the token come from the account model, and the content language from the content settings
 * model.
 */
package com.cyvevo.bookland.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.AuthorizationResponse;
import com.cyvevo.bookland.models.BookList;
import com.cyvevo.bookland.models.Card;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.CategoryListModel;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.DrmAuthorizationResponse;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.ItemsList;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.PasswordRecoveryResponse;
import com.cyvevo.bookland.models.PayOnlineCardInfo;
import com.cyvevo.bookland.models.PayOnlineCardInfoList;
import com.cyvevo.bookland.models.PayOnlineResponseStatus;
import com.cyvevo.bookland.models.RegistrationResponse;
import com.cyvevo.bookland.models.ResponseStatus;
import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.AccountModel.AccountChangedException;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.parser.JSONParserAccessToken;
import com.cyvevo.bookland.network.parser.JSONParserAccountInfo;
import com.cyvevo.bookland.network.parser.JSONParserCurrencyResponse;
import com.cyvevo.bookland.network.parser.JSONParserDrmAuthorizationResponse;
import com.cyvevo.bookland.network.parser.JSONParserItem;
import com.cyvevo.bookland.network.parser.JSONParserPayResponseStatus;
import com.cyvevo.bookland.network.parser.JSONParserResponseStatus;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.GlobalUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are written only in the constructor and each request builds its own parameter map, so
 * concurrent calls share no per-request state held here.
 */
public class CommunicationManager {
	
	/*
	 * Properties.
	 */

	private static volatile CommunicationManager instance;

	/**
	 * Taken once from ManagersFactory in the constructor; every request, whether signed or not, is
	 * executed through it.
	 */
	private NetworkManager networkManager;
	/**
	 * The ANDROID_ID secure setting, read once. getBaseParams sends it under both device_id and
	 * device_sn, and passwordRecovery puts it again under device_sn.
	 */
	private String deviceSerial;
	/**
	 * The build fingerprint followed by "; v" and the app version name, sent as the user_agent
	 * parameter and therefore covered by every signature.
	 */
	private String userAgent;
	
	/*
	 * Constants.
	 */
	
	private static final String BL_CLIENT_ID = "YOUR_CLIENT_ID";
	/**
	 * Bookland client key
	 */
	private static final String BL_SECRET_KEY = "YOUR_SECRET_KEY";
	
	/**
	 * prepareRequestUrl and passwordRecovery look for this exact prefix and replace it with the
	 * store host held by the preferences manager, so the compiled-in host is only the starting
	 * point for every URL.
	 */
	private static final String PRODUCTION_HOST = "https://books.example";
	
	/**
	 * Because this equals PRODUCTION_HOST, every API_ constant starts with the prefix that the
	 * host swap matches.
	 */
	private static final String BASE_URL = PRODUCTION_HOST + "";
	
	/**
	 * The language slot in every API path. It is replaced through Pattern.quote, so the star is
	 * matched literally and only its first occurrence in a URL is filled.
	 */
	private static final String LANGUAGE_REG_EXP = "*";
	
	/*
	 * Urls params
	 */
	private static final String URL_PARAM_WEBSERVICES = "/api/store-api";
	private static final String URL_PARAM_VERSION_V1 = "/v1";
	private static final String URL_PARAM_FORMAT_JSON = "/json";
	
	private static final String URL_BASE_PARAMS = URL_PARAM_WEBSERVICES + URL_PARAM_VERSION_V1 + URL_PARAM_FORMAT_JSON + "/" + LANGUAGE_REG_EXP;
	
	/*
	 * Api
	 */
	
	private static final String API_ITEMS = BASE_URL + URL_BASE_PARAMS + "/items";
	private static final String API_PRODUCT_LIST = BASE_URL + URL_BASE_PARAMS + "/product-lists";
	private static final String API_STARTPAGE = BASE_URL + URL_BASE_PARAMS + "/startpage";
	private static final String API_AUTHORIZE = BASE_URL + URL_BASE_PARAMS + "/auth";
	private static final String API_REGISTER = BASE_URL + URL_BASE_PARAMS + "/register";
	private static final String API_PURCHASE = BASE_URL + URL_BASE_PARAMS + "/purchase";	
	private static final String API_RENT = BASE_URL + URL_BASE_PARAMS + "/rent";
	private static final String API_PASSWORD_RECOVERY_SEND_EMAIL = BASE_URL + URL_BASE_PARAMS + "/recover-password";
	/**
	 * The three password recovery steps, send email, check code and set password, each have their
	 * own endpoint; passwordRecovery picks one from the arguments it is given.
	 */
	private static final String API_PASSWORD_RECOVERY_SEND_CODE = BASE_URL + URL_BASE_PARAMS + "/recover-password/check-token";
	private static final String API_PASSWORD_RECOVERY_SEND_NEW_PASSWORD = BASE_URL + URL_BASE_PARAMS + "/recover-password/set-password";		
	private static final String API_BOOKS = BASE_URL + URL_BASE_PARAMS + "/books";
	private static final String API_CATEGORIES = BASE_URL + URL_BASE_PARAMS + "/categories";
	private static final String API_ACCOUNT = BASE_URL + URL_BASE_PARAMS + "/account";
	/**
	 * Accepts an optional type parameter taken from OwnedItemsType to narrow the list.
	 */
	private static final String API_OWNED_ITEMS = BASE_URL + URL_BASE_PARAMS + "/account/purchased-items";
	private static final String API_DOWNLOAD = BASE_URL + URL_BASE_PARAMS + "/download";
	private static final String API_SEARCH = BASE_URL + URL_BASE_PARAMS + "/search";
	private static final String API_ORDERS = BASE_URL + URL_BASE_PARAMS + "/account/payment/orders";
	private static final String API_DRM_AUTHORIZE = BASE_URL + URL_BASE_PARAMS + "/drmauth";
	private static final String API_CARDS = BASE_URL + URL_BASE_PARAMS + "/account/payment/cards";
	private static final String API_CURRENCIES = BASE_URL + URL_BASE_PARAMS + "/account/payment/currencies";
	
	/*
	 * Request parameters
	 */
	private static final String RP_CLIENT_ID = "client_id";
	/**
	 * device_id and device_sn both carry deviceSerial; the values are identical.
	 */
	private static final String RP_DEVICE_ID = "device_id";
	private static final String RP_DEVICE_SN = "device_sn";
	/**
	 * A fresh random UUID is drawn per getBaseParams call. Retries reuse the same map, so every
	 * resend of one request carries the same nonce.
	 */
	private static final String RP_NONCE = "nonce";
	private static final String RP_UI_LANG = "ui_lang";
	private static final String RP_ACCESS_TOKEN = "access_token";
	/**
	 * Appended last by prepareRequestUrl and removed from the map before re-signing, so it never
	 * becomes part of the string it signs.
	 */
	private static final String RP_CLIENT_SIGNATURE = "client_signature";
	private static final String RP_USER_AGENT = "user_agent";
	private static final String RP_EMAIL = "email";
	private static final String RP_USER = "user";
	private static final String RP_PASSWORD = "password";
	/**
	 * The recovery code the user received travels under the name "token", which is separate from
	 * access_token.
	 */
	private static final String RP_PASSWORD_RECOVERY_CODE = "token";
	private static final String RP_QUERY = "query";
	private static final String RP_AMOUNT = "amount";
	private static final String RP_CURRENCY = "currency";
	/**
	 * Sent as "1" or "0" from Card.isRemember in payOnline.
	 */
	private static final String RP_REBIL_REMEMBER = "rebill_remember";
	private static final String RP_CARD_NAME = "card_name";
	private static final String RP_CARD_NUMBER = "card_number";
	private static final String RP_CARD_EXPIRE_MONTH = "card_expire_month";
	private static final String RP_CARD_EXPIRE_YEAR = "card_expire_year";
	private static final String RP_CARD_CVV = "card_cvv";
	/**
	 * This name is missing from FORM_BODY_PARAMS, so a saved card id goes in the URL query rather
	 * than in the form body.
	 */
	private static final String RP_REBIL_CARD = "rebill_card";
	
	/**
	 * Parameters that a POST carries in its form body (getFormEntity): they are signed with the
	 * others but left out of the URL.
	 */
	private static final List<String> FORM_BODY_PARAMS = Arrays.asList(RP_USER, RP_PASSWORD, RP_REBIL_REMEMBER,
			RP_CARD_NAME, RP_CARD_NUMBER, RP_CARD_CVV, RP_CARD_EXPIRE_MONTH, RP_CARD_EXPIRE_YEAR);
	
	public static final String RP_PRIVACY_POLICY_URL = "privacy_policy_url";
	public static final String RP_TERMS_URL = "terms_url";
	
	private static final String RP_SORT = "sort";
	private static final String RP_SORT_DIRECTION = "sortDirection";
	
	/**
	 * addPictureSizeParams always sets the type to "width" and puts the requested width under
	 * picture_size.
	 */
	private static final String RP_PICTURE_SIZE_TYPE = "picture_size_type";
	private static final String RP_PICTURE_SIZE = "picture_size";
	
	private static final String RP_LIMIT = "limit";
	private static final String RP_OFFSET = "offset";
	
	private static final String RP_ITEM = "item";
	private static final String RP_FILE = "file";
	
	/**
	 * Filled from OwnedItemsType.type in getOwnedItems; it is left out when the type argument is
	 * null.
	 */
	private static final String RP_TYPE = "type";
	
	
	/**
	 * Type parameter of picture's request size.
	 */
	private static final String PICTURE_SIZE_TYPE_WIDTH = "width";
	private static final String PICTURE_SIZE_TYPE_BOX = "box";
	
	private static Charset charset = Charset.forName("UTF-8");

	/*
	 * Singleton 
	 */
	
	private CommunicationManager(){
		// These three values are read once and reused for the lifetime of the singleton;
		// deviceSerial and userAgent go into every request through getBaseParams.
		networkManager = ManagersFactory.getNetworkManager();
		deviceSerial = Settings.Secure.getString(GlobalUtils.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);			
		userAgent = android.os.Build.FINGERPRINT + "; v" + getAppVersionName();			
	}
	
	/**
	 * Looks up versionName for a fixed package name and falls back to "unknown" when that lookup
	 * throws anything, so construction never fails here.
	 */
	private String getAppVersionName(){
		String appVersionName;
		try {
			PackageInfo pinfo = GlobalUtils.getApplication().getPackageManager().getPackageInfo("com.fentaria.reader", 0);
			appVersionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersionName = "unknown";
		}catch (Exception e) {
			e.printStackTrace();
			appVersionName = "unknown";
		}
		
		return appVersionName;
		
	}

	/**
	 * Lazy singleton with double-checked locking. The volatile field makes a fully constructed
	 * instance visible to other threads once the inner check has assigned it.
	 */
	public static CommunicationManager getInstance() {
		if (instance == null) {
			synchronized (CommunicationManager.class) {
				// Checked again under the lock so two threads that both saw null before locking do
				// not each build an instance.
				if (instance == null) {
					instance = new CommunicationManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Sort order passed as the sortDirection parameter: ASC maps to "asc" and DESC to "desc".
	 */
	public enum SortDirection{
		ASC, DESC;
		private static String ASC_CODE = "asc";
		private static String DESC_CODE = "desc";
		
		public String getReqestCode(){
			String requestCode;
			
			switch (this) {
				case ASC:
					requestCode = ASC_CODE;
					break;
				case DESC:
					requestCode = DESC_CODE;
					break;
				// Unreachable for the two constants; a constant added without its own case would
				// produce a null code.
				default:
					requestCode = null;
					break;
			}			
			return requestCode;
		}
	}
	
	/**
	 * The step of passwordRecovery, chosen from which arguments are non-empty.
	 */
	public enum RecoveryType{
		EMAIL, CODE, PASSWORD
	}
	
	/**
	 * Sort field passed as the sort parameter; each constant carries its request code directly.
	 */
	public enum SortOption{
		DATE("date"), TITLE("title"), CONTRIBUTOR("contributor"), PRICE("price");
		
		private final String code;
		
		private SortOption(String code){
			this.code = code;
		}
		
		public String getReqestCode(){
			return code;
		}
	}
	
	/**
	 * Filter for getOwnedItems; the string in type is what is sent.
	 */
	public enum OwnedItemsType {
		PURCHASED("purchased"),
		RENTED("rented"),
		EXPIRED("expired"),
		OWNED("owned");
		
		public final String type;

		private OwnedItemsType(String type) {
			this.type = type;
		}
	}
	
	/*
	 * Api methods.  
	 */
	
	public HttpResponse getDirectDownloadResponse(String url) throws IOException{		
		// Signs the given URL with the base parameters only; no access token is added and no
		// status is checked. The first literal star in the URL would be taken as the language slot
		// and replaced.
		HashMap<String, String> requestParams = getBaseParams();
		String requestUrl = prepareGetRequestUrl(url, requestParams);
		return networkManager.executeHTTPGET(requestUrl);
	}
	
	/**
	 * Authorized download: the token added here is added again by putTokenAndSign. The request is
	 * retried on 401 like other authorized calls, and the raw response is returned for the caller
	 * to read.
	 */
	public HttpResponse getAuthDownloadResponse(String downloadUrl) throws IOException, JSONException, AccountChangedException, InterruptedException{
		HashMap<String, String> requestParams = getBaseParams();
		addAuthParams(requestParams);
		
		return executeAuthorizedGetRequest(downloadUrl, requestParams);
	}
	
	/**
	 * Charges chargeMoney either with a new card's details or with a saved card id. Card fields
	 * are signed but travel only in the form body; amount, currency and rebill_card go in the
	 * query. Only a 200 reply is parsed; anything else raises IOException.
	 */
	public PayOnlineResponseStatus payOnline(Money chargeMoney, Card card, String rebillCardId) throws IOException, JSONException, AccountChangedException, InterruptedException{
		Map<String, String> requestParams = getBaseParams();
		
		requestParams.put(RP_AMOUNT, String.valueOf(chargeMoney.getAmount()));
		requestParams.put(RP_CURRENCY, chargeMoney.getCurrency());
		
		// A card wins when both are given, and rebillCardId is then ignored. Giving neither throws
		// before any network call.
		if(card != null){
			requestParams.put(RP_REBIL_REMEMBER, String.valueOf(card.isRemember()?1:0));
			requestParams.put(RP_CARD_NAME, card.getCardHolderName());
			requestParams.put(RP_CARD_NUMBER, String.valueOf(card.getCardNumber()));
			requestParams.put(RP_CARD_CVV, String.valueOf(card.getCvv()));
			requestParams.put(RP_CARD_EXPIRE_MONTH, String.valueOf(card.getExparationMonth()));
			requestParams.put(RP_CARD_EXPIRE_YEAR, String.valueOf(card.getExparationYear()));
		} else if(rebillCardId != null) {
			requestParams.put(RP_REBIL_CARD, rebillCardId);
		}else {
			throw new IllegalArgumentException("card == null or rebillCardId == null");
		}
		
		// getFormEntity picks the card fields out of the same map that is signed, so the body and
		// the signature agree.
		HttpResponse response = executeAuthorizedPostRequest(API_ORDERS, requestParams, getFormEntity(requestParams));
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			String responseStr = NetworkManager.getStringFromResponse(response);
			PayOnlineResponseStatus payREsponseStatus = new JSONParserPayResponseStatus().getObject(responseStr);
			return payREsponseStatus;
		}else{
			throw new IOException("Invalide pay response status");
		}
	}
	
	/**
	 * Start page request that includes the token only when the user is logged in. The interrupt
	 * checks stop the work before the request and again between reading the body and parsing it.
	 */
	public StartPage getStartPage(final int limit, final int offset, final int picturesWidth, final int picturesHeight) throws IOException, InterruptedException, JSONException, AccountChangedException {
		HashMap<String, String> requestParams = getBaseParams();
		
		addItemsListParams(requestParams, limit, offset, picturesWidth, picturesHeight);		
		
		checkIfInterrupted();
		HttpResponse response = executeAuthorizedGetIfLogged(API_STARTPAGE, requestParams);
		// Any non-200 reply becomes an IOException, so a caller never receives a partly filled
		// StartPage.
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
			throw new IOException("server respond with an error");
		}else{
			String responseStr = NetworkManager.getStringFromResponse(response);
			checkIfInterrupted();
			Gson gson = new Gson();
			StartPage startPage = gson.fromJson(responseStr, StartPage.class);
			return startPage;
		}
	}
	

	/**
	 * The path is appended after the language slot of the base URL, for example "/lists/new" gives
	 * ".../json/en/lists/new". The request is signed but sent without a token even when a user is
	 * logged in.
	 */
	public ItemsList getProductList(String path, final int limit, final int offset, final int picturesWidth, final int picturesHeight) throws IOException, InterruptedException, JSONException, AccountChangedException {
		HashMap<String, String> requestParams = getBaseParams();
		
		addItemsListParams(requestParams, limit, offset, picturesWidth, picturesHeight);
		
		String preparedUrl = prepareGetRequestUrl(BASE_URL + URL_BASE_PARAMS + path, requestParams);
		HttpResponse response = networkManager.executeHTTPGET(preparedUrl);
		
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			checkIfInterrupted();
			String responseContent = NetworkManager.getStringFromResponse(response);		
			Gson gson = new Gson();
			return gson.fromJson(responseContent, BookList.class).getItemsList();
		}else{
			throw new IOException("server respond with an error");
		}
	}
	
	/**
	 * Rents a file of an item. 201 returns the parsed item, 403 returns null, and any other status
	 * raises IOException.
	 */
	public Item rent(String itemId, long fileId) throws AccountChangedException, InterruptedException, JSONException, IOException {
		Item item = null;
		
		Map<String, String> params = getBaseParams();
		params.put(RP_ITEM, itemId);
		params.put(RP_FILE, String.valueOf(fileId));
		
		HttpResponse response = executeAuthorizedPostRequest(API_RENT, params, null);
		// The body is read before the status is checked, so the response entity is consumed on
		// every path, including the 403 path that returns null.
		String responseContent = NetworkManager.getStringFromResponse(response);
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED){
			item = new JSONParserItem().getObject(responseContent);
		}else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_FORBIDDEN){
			throw new IOException("invalid response status");
		}
		
		return item;
	}
	
	/**
	 * Same flow as rent against the purchase endpoint: 201 gives the item, 403 gives null and
	 * other statuses throw.
	 */
	public Item purchase(String itemId, long fileId) throws IOException, InterruptedException, JSONException, AccountChangedException {
		Item item = null;
		
		Map<String, String> params = getBaseParams();
		params.put(RP_ITEM, itemId);
		params.put(RP_FILE, String.valueOf(fileId));
		
		HttpResponse response = executeAuthorizedPostRequest(API_PURCHASE, params, null);
		String responseContent = NetworkManager.getStringFromResponse(response);
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED){
			item = new JSONParserItem().getObject(responseContent);
		}else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_FORBIDDEN){
			throw new IOException("invalid response status");
		}
		
		return item;
	}
	
	/**
	 * Deletes a saved card by id placed in the path. Returns true only when the parsed status text
	 * equals "ok" exactly; the HTTP status itself is not inspected.
	 */
	public boolean deleteAccountPayOnlineCard(String cardId) throws IOException, InterruptedException, JSONException, AccountChangedException {
		String apiUrl = API_CARDS + "/" + cardId;
		HttpResponse response = executeAuthorizedDeleteRequest(apiUrl, getBaseParams());
		
		String responseString = NetworkManager.getStringFromResponse(response);
		ResponseStatus status = new JSONParserResponseStatus().getObject(responseString);
		return status.getStatus().equals("ok");
	}
	
	/**
	 * The body is handed to Gson whatever the status code, so the result depends on how the reply
	 * parses.
	 */
	public ArrayList<PayOnlineCardInfo> getAccountPayOnlineCards() throws IOException, InterruptedException, JSONException, AccountChangedException {
		
		HttpResponse response = executeAuthorizedGetRequest(API_CARDS, getBaseParams());
		String responseContent = NetworkManager.getStringFromResponse(response);

		Gson gson = new Gson();
		return gson.fromJson(responseContent, PayOnlineCardInfoList.class).getCardsList();
	}
	
	/**
	 * Lists currencies for online payment; the reply is parsed by its own parser regardless of the
	 * status code.
	 */
	public CurrenciesResponse getPayOnlineCurrencies() throws IOException, InterruptedException, JSONException, AccountChangedException {
		HttpResponse response = executeAuthorizedGetRequest(API_CURRENCIES, getBaseParams());
		
		String responseContent = NetworkManager.getStringFromResponse(response);
		return new JSONParserCurrencyResponse().getObject(responseContent);
	}
	
	/**
	 * Method returns information about account using saved account token.
	 * 
	 * @throws IOException
	 * @throws JSONException
	 * @throws AccountModel.AccountChangedException 
	 * @throws InterruptedException 
	 */
	public AccountInfo getAccountInfo() throws IOException, JSONException, AccountChangedException, InterruptedException{
		// Runs through the authorized path, so a 401 leads to revalidateSession and a retry before
		// the body is parsed.
		HttpResponse response = executeAuthorizedGetRequest(API_ACCOUNT, getBaseParams());
		
		String responseContent = NetworkManager.getStringFromResponse(response);
		return new JSONParserAccountInfo().getObject(responseContent);
	}
	
	/**
	 * Returns accountInfo by provided AccessToken.
	 * @throws IOException
	 * @throws JSONException
	 */
	public AccountInfo getAccountInfo(final AccessToken accessToken) throws IOException, InterruptedException, JSONException{
		// Uses the token passed in instead of the account model's, with no session validation or
		// retry on 401. This lets a token be checked before it is stored in the account model.
		HashMap<String, String> requestParams = getBaseParams();
		requestParams.put(RP_ACCESS_TOKEN, accessToken.getToken());
		
		String requestUrl = prepareGetRequestUrl(API_ACCOUNT, requestParams);
		
		HttpResponse response = networkManager.executeHTTPGET(requestUrl);
		
		String responseString = NetworkManager.getStringFromResponse(response);
		
		return new JSONParserAccountInfo().getObject(responseString);
	}
	
	/**
	 * Paged list of the account's items. With offset 0 the offset parameter is omitted, and a null
	 * type lists without a filter.
	 */
	public ItemsList getOwnedItems(final int limit, final int offset, final int picturesWidth, final int picturesHeight, OwnedItemsType type) throws IOException, JSONException, AccountChangedException, InterruptedException{
		HashMap<String, String> requestParams = getBaseParams();
		
		addItemsListParams(requestParams, limit, offset, picturesWidth, picturesHeight);
		
		if (type != null) {
			requestParams.put(RP_TYPE, type.type);
		}
		
		HttpResponse response = executeAuthorizedGetRequest(API_OWNED_ITEMS, requestParams);
		
		String responseContent = NetworkManager.getStringFromResponse(response);
		
		Gson gson = new Gson();
		BookList bookList = gson.fromJson(responseContent, BookList.class);
		ItemsList itemsList = bookList.getItemsList();
		return itemsList;
	}
	
	/**
	 * Registers by email through a signed GET with the email in the query. A 200 reply yields a
	 * token, the generated password and user_id; any other reply fills only the status description
	 * and text.
	 */
	public RegistrationResponse register(String email) throws  IOException, InterruptedException, JSONException{
		HashMap<String, String> requestParams = getBaseParams();
		requestParams.put(RP_EMAIL, email);
		
		String requestUrl = prepareGetRequestUrl(API_REGISTER, requestParams);		
		HttpResponse response = networkManager.executeHTTPGET(requestUrl);			
		
		String responseContent = NetworkManager.getStringFromResponse(response);
		RegistrationResponse registrationResponse = new RegistrationResponse();
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			AccessToken accessToken = new JSONParserAccessToken().getObject(responseContent);
			registrationResponse.setAccessToken(accessToken);
			
			// The same body is parsed a second time as raw JSON to read the fields the token
			// parser does not cover; getString throws JSONException if either key is missing.
			JSONObject jsonObj = new JSONObject(responseContent);				
			registrationResponse.setPassword(jsonObj.getString(RP_PASSWORD));
			registrationResponse.setUserId(jsonObj.getString("user_id"));
			
		}else{
			ResponseStatus responseStatus = new JSONParserResponseStatus().getObject(responseContent);
			registrationResponse.setStatusDescription(responseStatus.getDescription());
			registrationResponse.setStatusText(responseStatus.getStatusText());
		}	
		return registrationResponse;
	}
	
	/**
	 * Logs in with email and password. Both are signed with the other parameters but sent only in
	 * the form body. A 200 reply yields the token and user_id; otherwise only the status
	 * description is set.
	 */
	public AuthorizationResponse authorize(String email, String password) throws IOException, JSONException, InterruptedException{
		HashMap<String, String> requestParams = getBaseParams();
		requestParams.put(RP_USER, email);
		requestParams.put(RP_PASSWORD, password);
		
		// The method passed here must match the verb actually sent, because it is the first line
		// of the signed string.
		String url = prepareRequestUrl(API_AUTHORIZE, requestParams, "POST");
		
		HttpResponse response = networkManager.executeHTTPPost(url, getFormEntity(requestParams));
		
		String responseContent = NetworkManager.getStringFromResponse(response);
		AuthorizationResponse authResponse = new AuthorizationResponse();
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){		
			AccessToken accessToken = new JSONParserAccessToken().getObject(responseContent);
			authResponse.setAccessToken(accessToken);
			authResponse.setUserId(new JSONObject(responseContent).getString("user_id"));			
		}else{
			ResponseStatus responseStatus = new JSONParserResponseStatus().getObject(responseContent);
			authResponse.setStatusDescription(responseStatus.getDescription());
		}
		return authResponse;
	}
	
	/**
	 * Sends authorization to drm server
	 * @throws IOException
	 * @throws JSONException
	 * @throws AccountModel.AccountChangedException 
	 * @throws InterruptedException 
	 */
	public DrmAuthorizationResponse drmAuthorize(AccessToken accessToken) throws IOException, JSONException, AccountChangedException, InterruptedException{
		// Sends a POST with no body to the DRM authorization endpoint, signed with the given
		// token. Only 200 is parsed; other statuses become IOException.
		HashMap<String, String> requestParams = getBaseParams();
		
		HttpPost httpPost = new HttpPost(API_DRM_AUTHORIZE);
		
		// The given token is reapplied on each attempt, even after a 401 has made the account
		// model revalidate its own session.
		HttpResponse response = executeAccessTokenRequest(null, httpPost, requestParams, accessToken, 0);	
		
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			String responseStr = NetworkManager.getStringFromResponse(response);
			DrmAuthorizationResponse drmAuthResponse = new JSONParserDrmAuthorizationResponse().getObject(responseStr);
			return drmAuthResponse;
		}else{
			throw new IOException("server respond with an error");
		}
		
	}
	
	/**
	 * Runs one step of password recovery. A new password takes priority, then a code, then the
	 * email alone: for example code "1234" and an empty passwordNew selects CODE and the
	 * check-token endpoint. The URL is signed by hand because the body fields are added after the
	 * query string is captured.
	 */
	public PasswordRecoveryResponse passwordRecovery(String email, String code, String passwordNew) throws IOException, JSONException, InterruptedException{
		String apiUrl;
		RecoveryType type;
		if(!StringUtils.isEmptyOrNull(passwordNew)){
			apiUrl = API_PASSWORD_RECOVERY_SEND_NEW_PASSWORD;
			type = RecoveryType.PASSWORD;
		}else if(!StringUtils.isEmptyOrNull(code)){
			apiUrl = API_PASSWORD_RECOVERY_SEND_CODE;
			type = RecoveryType.CODE;
		}else{
			apiUrl = API_PASSWORD_RECOVERY_SEND_EMAIL;
			type = RecoveryType.EMAIL;
		}
		
		HashMap<String, String> requestParams = getBaseParams();
		// Already present from getBaseParams; this put writes the same deviceSerial again.
		requestParams.put(RP_DEVICE_SN, deviceSerial);
		
		// Captured before email, code and password are added, so the URL carries only the base
		// parameters while the signature below covers all of them.
		String paramsString = StringUtils.getParamsString(requestParams, true);
		
		// Repeats the language and host steps of prepareRequestUrl, because that method would put
		// every parameter that is not a form-body field into the query.
		apiUrl = apiUrl.replaceFirst(Pattern.quote("*"), getContentLanguage());
		if (apiUrl.startsWith(PRODUCTION_HOST)) {
			apiUrl = ManagersFactory.getPrefferencesmanager().getStoreHost(PRODUCTION_HOST) + apiUrl.substring(PRODUCTION_HOST.length());
		}
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(apiUrl);
		urlBuilder.append('?');
		
		// The form body is built in step with the map so that each field sent is also signed.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		requestParams.put(RP_EMAIL, email);
		nameValuePairs.add(new BasicNameValuePair(RP_EMAIL, email));
		
		// Setting a new password also sends the recovery code
		switch (type) {
			case PASSWORD:
				requestParams.put(RP_PASSWORD, passwordNew);
				nameValuePairs.add(new BasicNameValuePair(RP_PASSWORD, passwordNew));			
			case CODE:
				requestParams.put(RP_PASSWORD_RECOVERY_CODE, code);	
				nameValuePairs.add(new BasicNameValuePair(RP_PASSWORD_RECOVERY_CODE, code));
			default:
				break;
		}
		

				
		// The signed string uses POST and includes email plus the code or password, matching the
		// form body that the server receives.
		String signature = getSignature(apiUrl, StringUtils.getParamsString(requestParams, false), "POST");
		urlBuilder.append(paramsString);
		urlBuilder.append('&');
		urlBuilder.append(RP_CLIENT_SIGNATURE).append('=').append(signature);
		
		String requestUrl = urlBuilder.toString();
		HttpResponse response = networkManager.executeHTTPPost(requestUrl, new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		
		String responseContent = NetworkManager.getStringFromResponse(response);
		PasswordRecoveryResponse authResponse = new PasswordRecoveryResponse();
		
		// A 200 reply sets the description to "0" and, only for the PASSWORD step, reads a token
		// and user_id. 400 maps to server code 1 and 403 to code 2; any other status returns the
		// response object with neither set.
		int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode == HttpStatus.SC_OK){
			authResponse.setStatusDescription(Integer.toString(0));
			if(type == RecoveryType.PASSWORD) {
				AccessToken accessToken = new JSONParserAccessToken().getObject(responseContent);
				authResponse.setAccessToken(accessToken);
				authResponse.setUserId(new JSONObject(responseContent).getString("user_id"));
			}
		}else if(statusCode == HttpStatus.SC_BAD_REQUEST){
			authResponse.setServerResponseStatusCode(1);
		}else if(statusCode == HttpStatus.SC_FORBIDDEN){
			authResponse.setServerResponseStatusCode(2);
		}
		
		return authResponse;
	}

	/**
	 * Searches with sorting and paging. searchLanguage, when not null, fills the language slot in
	 * place of the content setting. Both sort arguments must be non-null because addSortParams
	 * calls methods on them.
	 */
	public ItemsList searchBooks(String query, String searchLanguage, SortOption sortOption, SortDirection sortDirection, final int limit,
			final int offset, final int picturesWidth, final int picturesHeight) throws IOException, JSONException, AccountChangedException, InterruptedException {
		
		HashMap<String, String> requestParams = getBaseParams();
		
		addItemsListParams(requestParams, limit, offset, picturesWidth, picturesHeight);
		addSortParams(requestParams, sortOption, sortDirection);
		requestParams.put(RP_QUERY, query);
		
		checkIfInterrupted();
		
		// The token is included only when logged in; the non-200 check below applies to both
		// paths.
		HttpResponse response = executeAuthorizedGetIfLogged(searchLanguage, API_SEARCH, requestParams);
		
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
			throw new IOException("server respond with an error");
		}
		
		String responseStr = NetworkManager.getStringFromResponse(response);

		checkIfInterrupted();
		
		Gson gson = new Gson();
		BookList bookList = gson.fromJson(responseStr, BookList.class);
		return bookList.getItemsList();
	}

	/**
	 * categoryPath is appended after the language slot, as in getProductList, but the body is
	 * parsed whatever the status code.
	 */
	public Category getCategory(String categoryPath, SortOption sortOption, SortDirection sortDirection,
											 	final int limit, final int offset, final int picturesWidth, final int picturesHeight) 
												throws IOException, JSONException, AccountChangedException, InterruptedException {
		
		HashMap<String, String> requestParams = getBaseParams();
		
		addItemsListParams(requestParams, limit, offset, picturesWidth, picturesHeight);
		addSortParams(requestParams, sortOption, sortDirection);
		
		checkIfInterrupted();
		
		HttpResponse response = executeAuthorizedGetIfLogged(BASE_URL + URL_BASE_PARAMS + categoryPath, requestParams);	
		
		String responseStr = NetworkManager.getStringFromResponse(response);
		
		checkIfInterrupted();
		
		Gson gson = new Gson();
		Category category = gson.fromJson(responseStr, Category.class);
		return category;
	}	

	/**
	 * Uses the content setting for the language slot.
	 */
	public Item getItem(String itemId, final int pictureWidth, final int pictureHeight) throws IOException, JSONException, AccountChangedException, InterruptedException{
		return getItem(null, itemId, pictureWidth, pictureHeight);
	}
	
	public Item getItem(String contentLanguage, String itemId, final int pictureWidth, final int pictureHeight) throws IOException, JSONException, AccountChangedException, InterruptedException{
		// The item id becomes a path segment after the language slot, for example
		// ".../json/en/items/42".
		String url = API_ITEMS + "/" + itemId;
		HashMap<String, String> requestParams = getBaseParams();
		
		addPictureSizeParams(requestParams, pictureWidth, pictureHeight);
		
		checkIfInterrupted();
		
		// A non-null contentLanguage replaces the configured language for this item request only.
		HttpResponse response = executeAuthorizedGetIfLogged(contentLanguage, url, requestParams);
		String responseStr = NetworkManager.getStringFromResponse(response);
		
		checkIfInterrupted();
		
		return new JSONParserItem().getObject(responseStr);
	}
	
	/**
	 * Requests available categories on Server.
	 * @throws IOException error occured
	 * @return list of categories.
	 * @throws JSONException gson error
	 * @throws InterruptedException 
	 */
	public List<Category> getCategories() throws IOException, JSONException, InterruptedException {
		
		// Fetches the category tree through a signed GET without a token, with an interrupt check
		// on each side of the network call.
		HashMap<String, String> requestParams = getBaseParams();
		String requestUrl = prepareGetRequestUrl(API_CATEGORIES, requestParams);
		
		checkIfInterrupted();
		
		HttpResponse response = networkManager.executeHTTPGET(requestUrl);
		
		String responseString = NetworkManager.getStringFromResponse(response);
		
		checkIfInterrupted();
		
		Gson gson = new Gson();
		// CategoryListModel wraps the list; only the inner list is returned.
		List<Category> catList = gson.fromJson(responseString, CategoryListModel.class).getCatList();
		return catList;
	}
	
	/*
	 * Request builders
	 */
	
	private HttpResponse executeAuthorizedGetIfLogged(String apiUrl, Map<String, String> requestParams) throws IOException, JSONException, AccountChangedException, InterruptedException {
		// Passes a null language so prepareRequestUrl falls back to the content setting.
		return executeAuthorizedGetIfLogged(null, apiUrl, requestParams);
	}
	/**
	 * Executes authorized get request if user is logged in, otherwise executes get request as a normal user 
	 * @throws IOException
	 * @throws JSONException
	 * @throws AccountChangedException
	 * @throws InterruptedException 
	 */
	private HttpResponse executeAuthorizedGetIfLogged(String contentLanguage, String apiUrl, Map<String, String> requestParams) throws IOException, JSONException, AccountChangedException, InterruptedException {			
			HttpResponse response;
			// Decides per call whether the token is included; an anonymous request is signed all
			// the same.
			if(ModelsFactory.getAccountModel().isLogged()){
				response = executeAuthorizedGetRequest(contentLanguage, apiUrl, requestParams);				
			}else{
				// The anonymous path has no 401 retry, since there is no session to revalidate.
				String signedUrl = prepareRequestUrl(contentLanguage, apiUrl, requestParams, "GET");
				response = networkManager.executeHTTPGET(signedUrl);
			}
			return response;
	}
	
	/**
	 * The id is already in apiUrl's path; the query and signature are added inside
	 * executeAuthorizedRequest.
	 */
	private HttpResponse executeAuthorizedDeleteRequest(String apiUrl, Map<String, String> requestParams) throws IOException, JSONException, AccountChangedException, InterruptedException {
		return executeAuthorizedRequest(new HttpDelete(apiUrl), requestParams);
	}
	
	private HttpResponse executeAuthorizedGetRequest(final String apiUrl, Map<String, String> requestParams) throws IOException, JSONException, AccountChangedException, InterruptedException{
		// This first signing fills the language slot and the store host. putTokenAndSign later
		// keeps only scheme, authority and path, so the query built here is replaced by the one
		// that is sent.
		String signedUrl = prepareRequestUrl(null, apiUrl, requestParams, "GET");
		
		return executeAuthorizedGetRequest(null, signedUrl, requestParams);
	}
	
	/**
	 * Wraps the URL in an HttpGet; the token, signature and retry come from
	 * executeAuthorizedRequest.
	 */
	private HttpResponse executeAuthorizedGetRequest(final String contentLanguage, final String apiUrl, Map<String, String> requestParams) throws IOException, JSONException, AccountChangedException, InterruptedException{
		return executeAuthorizedRequest(contentLanguage, new HttpGet(apiUrl), requestParams);
	}
	
	private HttpResponse executeAuthorizedPostRequest(String apiUrl, Map<String, String> requestParams, HttpEntity entity, AccessToken accessToken) throws IOException, JSONException, AccountChangedException, InterruptedException{
		HttpPost httpPost = new HttpPost(apiUrl);
		if(entity != null){
			httpPost.setEntity(entity);
		}
		return executeAuthorizedRequest(httpPost, requestParams);		
	}
	
	/**
	 * A null entity leaves the POST without a body, as rent and purchase send it.
	 */
	private HttpResponse executeAuthorizedPostRequest(String apiUrl, Map<String, String> requestParams, HttpEntity entity) throws IOException, JSONException, AccountChangedException, InterruptedException{
		HttpPost httpPost = new HttpPost(apiUrl);
		if(entity != null){
			httpPost.setEntity(entity);
		}
		return executeAuthorizedRequest(httpPost, requestParams);
	}
	
	/**
	 * Starts the retry counter at 0 with the default language.
	 */
	private HttpResponse executeAuthorizedRequest(HttpRequestBase request, Map<String, String> requestParams) throws IOException, JSONException, AccountChangedException, InterruptedException {
		return executeAuthorizedRequest(request, requestParams, 0);
	}
	
	private HttpResponse executeAuthorizedRequest(String contentLanguage, HttpRequestBase request, Map<String, String> requestParams) throws IOException, JSONException, AccountChangedException, InterruptedException {
		return executeAuthorizedRequest(contentLanguage, request, requestParams, 0);
	}
	
	private HttpResponse executeAuthorizedRequest(HttpRequestBase request, Map<String, String> requestParams, final int counter) throws IOException, JSONException, AccountChangedException, InterruptedException{
		return executeAuthorizedRequest(null, request, requestParams, counter);
	}
	
	/**
	 * Sends a request with the account token. On each 401 it revalidates the session and recurses
	 * with counter plus one, so at most three sends happen: counters 0, 1 and 2. A further 401
	 * reaches counter 3, which throws. Any other status, errors included, is returned to the
	 * caller unchanged.
	 */
	private HttpResponse executeAuthorizedRequest(String contentLanguage, HttpRequestBase request, Map<String, String> requestParams, final int counter) throws IOException, JSONException, AccountChangedException, InterruptedException{		
		
		if(counter > 2){
			throw new IOException("Could not execute authorized request");			
		}
		
		AccountModel accountmanager = ModelsFactory.getAccountModel();
		
		// Runs before each attempt, so an expired session is refreshed before the token is read in
		// putTokenAndSign.
		accountmanager.validateSessionIfNeeded();
		
		// Mutates both the shared map and the request's URI, which is why a retry can reuse the
		// same request object.
		putTokenAndSign(contentLanguage, request, requestParams);
		
		HttpResponse response = networkManager.executeHTTPRequest(request);
		
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED){
			accountmanager.revalidateSession();
			
			// The recursive call signs again after validateSessionIfNeeded, so the URL actually
			// sent on a retry is the one built there.
			putTokenAndSign(contentLanguage, request, requestParams);
			response = executeAuthorizedRequest(contentLanguage, request, requestParams, counter + 1);
		}
		
		return response;
	}
	
	/**
	 * Same retry scheme as executeAuthorizedRequest, three sends at most, but it skips session
	 * validation and always signs with the token the caller passed in.
	 */
	private HttpResponse executeAccessTokenRequest(String contentLanguage, HttpRequestBase request, Map<String, String> requestParams, AccessToken accessToken, final int counter) throws IOException, JSONException, AccountChangedException, InterruptedException{		
		
		if(counter > 2){
			throw new IOException("Could not execute AccessToken request");			
		}
		
		putTokenAndSign(contentLanguage, request, requestParams, accessToken);
		
		HttpResponse response = networkManager.executeHTTPRequest(request);
		
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED){
			// The account model's session is revalidated even though the retried request keeps
			// using the supplied token.
			AccountModel accountmanager = ModelsFactory.getAccountModel();
			accountmanager.revalidateSession();
			
			putTokenAndSign(contentLanguage, request, requestParams, accessToken);
			response = executeAccessTokenRequest(contentLanguage, request, requestParams, accessToken, counter + 1);
		}
		
		return response;
	}
	
	private void putTokenAndSign(HttpRequestBase request, Map<String, String> requestParams) {
		putTokenAndSign(null, request, requestParams);
	}
	
	/**
	 * Re-signs a request in place using the account model's current token. The old query is
	 * dropped by rebuilding the URL from scheme, raw authority and path, and the previous
	 * signature is removed from the map so it is not signed into the new one.
	 */
	private void putTokenAndSign(String contentLanguage, HttpRequestBase request, Map<String, String> requestParams) {
		URI requestURI = request.getURI();
		
		addAuthParams(requestParams);		
		requestParams.remove(RP_CLIENT_SIGNATURE);
		
		// After a first signing the path already holds the language and the store host, so the
		// placeholder and prefix replacements in prepareRequestUrl usually find nothing to change
		// here.
		String apiUrl = requestURI.getScheme() + "://" + requestURI.getRawAuthority() + requestURI.getPath();
		String requestUrl = prepareRequestUrl(contentLanguage, apiUrl, requestParams, request.getMethod());
		
		try {
			// The URL is changed by setURI on the same request object, so the retry sends the new
			// query.
			request.setURI(new URI(requestUrl));
		} catch (URISyntaxException e) {
			new IllegalArgumentException("invalid url");
		}
	}

	/**
	 * Same as the overload above but uses the supplied token instead of the account model's.
	 */
	private void putTokenAndSign(String contentLanguage, HttpRequestBase request, Map<String, String> requestParams, AccessToken accesstoken) {
		URI requestURI = request.getURI();
		
		addAuthParams(requestParams, accesstoken);
		requestParams.remove(RP_CLIENT_SIGNATURE);

		String apiUrl = requestURI.getScheme() + "://" + requestURI.getRawAuthority() + requestURI.getPath();
		String requestUrl = prepareRequestUrl(contentLanguage, apiUrl, requestParams, request.getMethod());

		try {
			request.setURI(new URI(requestUrl));
		} catch (URISyntaxException e) {
			new IllegalArgumentException("invalid url");
		}
	}
	
	/**
	 * GET overload with the content setting as language.
	 */
	private String prepareGetRequestUrl(String apiUrl, Map<String, String> requestParams) {
		return prepareRequestUrl(apiUrl, requestParams, "GET");
	}	
	
	/**
	 * Builds the final URL: fill the language slot, swap in the store host, add the query and
	 * append the signature. FORM_BODY_PARAMS are left out of the query but stay in the signed
	 * string, so the body and the URL must come from the same map.
	 */
	private String prepareRequestUrl(String contentLanguage, String apiUrl, Map<String, String> requestParams, String method) {
		String language = contentLanguage;
		if(language == null)
			language = getContentLanguage();
		
		// Done before the host swap and before signing, so the signature covers the concrete path
		// and host that are actually sent.
		apiUrl = apiUrl.replaceFirst(Pattern.quote("*"), language);
		if (apiUrl.startsWith(PRODUCTION_HOST)) {
			apiUrl = ManagersFactory.getPrefferencesmanager().getStoreHost(PRODUCTION_HOST) + apiUrl.substring(PRODUCTION_HOST.length());
		}
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(apiUrl);
		urlBuilder.append('?');
		
		// Works on a copy so the caller's map keeps the form fields that getFormEntity and the
		// signature still need.
		Map<String, String> queryParams = new HashMap<String, String>(requestParams);
		queryParams.keySet().removeAll(FORM_BODY_PARAMS);
		String requestParamsStr = StringUtils.getParamsString(queryParams, true);

		// The signed query is the false-flag rendering of every parameter, while the URL carries
		// the true-flag rendering of the query parameters only; the server is expected to rebuild
		// the first form from the request.
		String signature = getSignature(apiUrl, StringUtils.getParamsString(requestParams, false), method);
		urlBuilder.append(requestParamsStr);
		urlBuilder.append('&');
		urlBuilder.append(RP_CLIENT_SIGNATURE).append('=').append(signature);
		
		return urlBuilder.toString();
	}
	
	private String prepareRequestUrl(String apiUrl, Map<String, String> requestParams, String method) {
		return prepareRequestUrl(null, apiUrl, requestParams, method);
	}
	
	private String getContentLanguage(){
		return ModelsFactory.getContentSettingsModel().getContentLanguage();
	}
	
	/**
	 * Signs a request by hashing, with StringUtils.encryptSHA1, the method, path, host, port,
	 * query and BL_SECRET_KEY joined by newlines, each followed by a newline.
	 */
	private String getSignature(String url, String query, String method) {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("invalid url");
		}
		
		// A URL without an explicit port signs with the scheme default: an https URL with no port
		// signs 443, an http URL signs 80, and any other scheme throws.
		int port = uri.getPort();
		if(port < 0){
			if(uri.getScheme().equals("http")){
				port = 80;
			} else if(uri.getScheme().equals("https")){
				port = 443;
			} else {
				throw new IllegalArgumentException("can not detect port");
			}
		}
		
		// The order of these lines is part of the signature format; reordering or changing a
		// separator yields a different hash.
		StringBuilder signatureStringBuilder = new StringBuilder();
		signatureStringBuilder.append(method).append('\n');
		signatureStringBuilder.append(uri.getPath()).append('\n');
		signatureStringBuilder.append(uri.getHost()).append('\n');
		signatureStringBuilder.append(port).append('\n');
		signatureStringBuilder.append(query).append('\n');
		signatureStringBuilder.append(BL_SECRET_KEY).append('\n');
		
		return StringUtils.encryptSHA1(signatureStringBuilder.toString());
	}
	
	/**
	 * Reads the token from the account model at call time, so a token refreshed by
	 * revalidateSession is picked up on the next signing.
	 */
	private void addAuthParams(Map<String, String> params) {		
		AccountModel accountModel = ModelsFactory.getAccountModel();
		addAuthParams(params, accountModel.getAccessToken());
	}
	
	/**
	 * Overwrites any access_token already in the map, so signing a second time leaves a single
	 * token value.
	 */
	private void addAuthParams(Map<String, String> params, AccessToken accessToken) {
		params.put(RP_ACCESS_TOKEN, accessToken.getToken());
	}
	
	/**
	 * Offset 0 is omitted rather than sent as "0"; the limit is always sent, even when it is 0.
	 */
	private void addItemsListParams(Map<String, String> params, final int limit, final int offset, final int picturesWidth, final int picturesHeight){
		
		if(offset != 0){
			params.put(RP_OFFSET, String.valueOf(offset));
		}
		
		params.put(RP_LIMIT, String.valueOf(limit));
		addPictureSizeParams(params, picturesWidth, picturesHeight);
	}
	
	/**
	 * Both arguments are dereferenced, so a null sort option or direction throws
	 * NullPointerException before any request is made.
	 */
	private void addSortParams(Map<String, String> params, SortOption sortOption, SortDirection sortDirection){
		
		params.put(RP_SORT, sortOption.getReqestCode());		
		params.put(RP_SORT_DIRECTION, sortDirection.getReqestCode());
	}
	
	/**
	 * Only the width is sent, labelled with size type "width"; picturesHeight is not used in the
	 * parameters.
	 */
	private void addPictureSizeParams(Map<String, String> params, final int picturesWidth, final int picturesHeight) {
		params.put(RP_PICTURE_SIZE_TYPE, PICTURE_SIZE_TYPE_WIDTH);
		params.put(RP_PICTURE_SIZE, String.valueOf(picturesWidth));
	}
	
	/**
	 * The FORM_BODY_PARAMS among requestParams as a UTF-8 form body; null if there are none.
	 */
	private HttpEntity getFormEntity(Map<String, String> requestParams) throws IOException {
		// Fields appear in the body in FORM_BODY_PARAMS order, not in the map's order.
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		for (String key : FORM_BODY_PARAMS) {
			if (requestParams.containsKey(key)) {
				formParams.add(new BasicNameValuePair(key, requestParams.get(key)));
			}
		}
		// Returning null lets callers skip setting an entity on requests that have no form fields.
		return formParams.isEmpty() ? null : new UrlEncodedFormEntity(formParams, "UTF-8");
	}
	
	/**
	 * A new mutable map for each call, because callers add to it and the signing steps modify it.
	 */
	private HashMap<String, String> getBaseParams(){
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put(RP_CLIENT_ID, BL_CLIENT_ID);
		requestParams.put(RP_DEVICE_ID, deviceSerial);
		requestParams.put(RP_DEVICE_SN, deviceSerial);
		requestParams.put(RP_NONCE, UUID.randomUUID().toString());
		// ISO 639-2 three-letter code of the default locale, for example "eng" for English; this
		// is separate from the content language used in the path.
		requestParams.put(RP_UI_LANG, Locale.getDefault().getISO3Language());
		requestParams.put(RP_USER_AGENT, userAgent);
		return requestParams;
	}

	/**
	 * isInterrupted leaves the flag set, and interrupt is called again before throwing, so callers
	 * further up still see the thread as interrupted.
	 */
	private void checkIfInterrupted() throws InterruptedException {
		if(Thread.currentThread().isInterrupted()){
			Thread.currentThread().interrupt();
			throw new InterruptedException();
		}
	}
	
}
