/*
 * Holds one session's login state: whether the user is authorised, the role loaded from storage, a
 * separate role the user acts as, identity and browser details, the selected dataset and free-form
 * parameters. setAuthorised fills these after login, and setUnauthorised resets them to the
 * anonymous defaults. Access checks use Enum.compareTo, so each check passes for the named role
 * and for every role declared after it in AppUserRole.Role.
 */
package global.util;

import java.io.Serializable;
import java.util.Properties;

/**
 *
 * <p>Title: Authentication</p>
 *
 * <p>Description: Manage Authentication and user access including role.
 * </p>
 *
 */


public class Authentication implements Serializable{
	private static final long serialVersionUID = 365710909368697055L;
	/**
	 * A positive value means logged in; setAuthorised sets it to 1 and setUnauthorised sets it to
	 * 0.
	 */
	protected int     authorised = 0;
	protected boolean passwordExpired = false;
  protected AppUserRole.Role userRole   = AppUserRole.Role.UNAUTHORISED;
  /**
   * Role tested by isUserNormal, isUserAdvanced and isUserAdmin; it can differ from userRole and
   * is changed through setActAs.
   */
  protected AppUserRole.Role actAs      = AppUserRole.Role.UNAUTHORISED;
  /**
   * Starts as the display label of UNAUTHORISED and is replaced with the login name by
   * setAuthorised.
   */
  protected String  user       = AppUserRole.getRoleDesc(userRole, false);
  protected boolean allDataset = false;
  protected boolean  adminFirstUse = false;
  protected String  userID     = "-1";
  protected String  userName   = "";
  protected String  userEmail  = "";
  protected String  browser    = "";
  protected String  browserVersion = "";
  protected String  datasetName = "mainDB";
  protected int     datasetKey  = -1;
  
  //Additional parameters
  protected DatasetParameter datasetParam;
  /**
   * Created on the first addParameter call.
   */
  protected Properties paramter;
    
  public boolean isAuthorised () {
    if (authorised > 0) return true;
    return false;
  }
  
  public boolean isUserAllClient() {
  	return allDataset;
  }
  
  public boolean isUserNormal(){
    // True for USER, ADV or ADMIN because of the enum's declaration order; UNKNOWN and
    // UNAUTHORISED fail.
    if (actAs.compareTo(AppUserRole.Role.USER) >= 0) return true;
    return false;
  }
    
  public boolean isUserAdvanced(){
    if (actAs.compareTo(AppUserRole.Role.ADV) >= 0) return true;
    return false;
  }
  
  public boolean isUserAdmin(){
    if (actAs.compareTo(AppUserRole.Role.ADMIN) >= 0) return true;
    return false;
  } 
  
  public boolean isUserExpired(){
  	return passwordExpired;
  }
  
  /**
   * This check and the next two test the stored role rather than the acting one.
   */
  public boolean isUserRoleNormal(){
    if (userRole.compareTo(AppUserRole.Role.USER) >= 0) return true;
    return false;
  }
    
  public boolean isUserRoleAdvanced(){
    if (userRole.compareTo(AppUserRole.Role.ADV) >= 0) return true;
    return false;
  }
  
  public boolean isUserRoleAdmin(){
    if (userRole.compareTo(AppUserRole.Role.ADMIN) >= 0) return true;
    return false;
  }

  /**
   * Needs both an admin-level stored role and the first-use flag; the role string ADMIN_FIRST_USE
   * meets both, because getRole maps it to ADMIN and setAuthorised sets the flag.
   */
  public boolean isUserRoleAdminFisrtUse(){
  	if(isUserRoleAdmin() && adminFirstUse) return true;
    return false;
  }

  public String getUser() {
    return user;
  }
  
  public String getUserEmail() {
  	return userEmail;
  }
  
  public String getUserName() {
  	return userName;
  }
  
  public AppUserRole.Role getUserRole(){
    return userRole;
  }
  
  public String getBrowser() {
  	return browser;
  }
  
  public String getBrowserVersion() {
  	return browserVersion;
  }
  
  public AppUserRole.Role getActAs() {
    return actAs;
  }
    
  /**
   * Marks the session authorised and clears the expired flag, so setExpired must be called
   * afterwards if the password has expired. userName falls back to the login name when name is
   * empty, and an all_dataset value above zero grants all-dataset access.
   */
  public void setAuthorised (String user, String userID, String role, int all_dataset, String name, String email) {
		authorised = 1;
		this.passwordExpired = false;
		this.user  = user;
    this.userID= userID;
    this.userName = Util.strEmpty(name) ? user : name;
    this.userEmail = email;
    //all_client
    this.allDataset = all_dataset > 0;
    //role
    userRole = AppUserRole.getRole(role);
    //Only default admin act as admin
    actAs    = user.equalsIgnoreCase("admin")?AppUserRole.Role.ADMIN:AppUserRole.Role.USER;
    // Matched ignoring case here, while getRole maps only the exact upper-case string to ADMIN;
    // role must not be null.
    adminFirstUse = role.equalsIgnoreCase(AppUserRole.ADMIN_FIRST_USE);  
   }
  
  public void setActAs(AppUserRole.Role type){
    actAs = type;
  }
  
  public void setActAs(String type){
    actAs = AppUserRole.getRole(type);
  }
  
  public void setBrowser(String b, String v){
  	browser = b;
  	browserVersion = v;
  }
    
  /**
   * Restores the values a new instance starts with, except the dataset, browser, expired flag and
   * parameters, which stay as they are.
   */
  public void setUnauthorised () {
    authorised = 0;
    this.userID= "-1";
    this.userName = "";
    this.userEmail = "";
    //Update role
    userRole   = AppUserRole.Role.UNAUTHORISED;
    actAs      = userRole;
    user       = AppUserRole.getRoleDesc(userRole, false);
    allDataset = false;
//    Administrator Setup Flag
    adminFirstUse = false;
  }
  
  public void setExpired(boolean flag) {
  	passwordExpired = flag;
  }
  
  //Additional parameter
  
  public void setDatasetParam(DatasetParameter p) {
  	datasetParam = p;
  }
  
  public void addParameter(String param, Object val) {
  	if(paramter == null) paramter = new Properties();
  	paramter.put(param, val);
  }
  
  /**
   * Returns null both when the key is absent and before any parameter has been added.
   */
  public Object getParameter(String param) {
  	if(paramter == null) return null;
  	else return paramter.get(param);
  }
  
  /**
   * Reuses an existing DatasetParameter by calling set on it, so references already returned by
   * getDatasetParam see the new dataset.
   */
  public void setDataset(String dataset, int datasetKey, DataTable dt, String request_server){
    this.datasetName = dataset;
    this.datasetKey  = datasetKey;
  	if(datasetParam == null){
  		datasetParam = new DatasetParameter(datasetKey, dt, request_server);
  	}else {
  		datasetParam.set(datasetKey, dt, request_server);
  	}
  }
  
  public String getDatasetName(){
    return datasetName;
  }
  
  public int getDataset(){
    return datasetKey;
  }

	public DatasetParameter getDatasetParam() {
		return datasetParam;
	}
  
}
