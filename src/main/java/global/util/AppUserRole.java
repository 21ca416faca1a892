/*
 * Maps role strings to the Role enum and gives each role a display label and a numeric rank. The
 * Role constants are declared from least to most privilege, and Authentication relies on this enum
 * order when it compares roles.
 */
package global.util;

/**
 *
 * <p>Title: AppUserRole</p>
 *
 * <p>Description: Keep user role name and check for authorization
 * </p>
 *
 *
 */
public class AppUserRole {
	public static String ADMIN_FIRST_USE = "ADMIN_FIRST_USE";
	public enum Role {UNKNOWN, UNAUTHORISED, USER, ADV, ADMIN};
  
	public static String ALL_DATA_SET  = "ALL_";
  
	/**
	 * Matches type against enum names ignoring case, so "adv" gives ADV. The string
	 * ADMIN_FIRST_USE, matched exactly and with case, maps to ADMIN. Null, empty or unmatched
	 * input gives UNKNOWN.
	 */
	public static Role getRole(String type){
  	if (!Util.strEmpty(type)) {
  		for (Role r : Role.values()) {
  			if (r.name().equalsIgnoreCase (type)) return r;
  		}    	 
  		if (type.equals (ADMIN_FIRST_USE)) return Role.ADMIN;
  	}
    return Role.UNKNOWN;
  }
  
  public static String getRoleDesc(Role r, boolean all_client){
    String all = all_client ? "All-client " : "";
    switch (r) {
      case UNAUTHORISED: return all + "Unauthorised";
      case USER:         return all + "Normal User";
      case ADV:          return all + "Advanced User";
      case ADMIN:        return all + "Administrator";
      // A role without its own label, which here is only UNKNOWN, gets its name with underscores
      // turned into spaces and passed through Util.initCap.
      default:           return all + Util.initCap(r.name().replace("_", " "));
    }    
  }
  
  /**
   * Ranks roles on a separate numeric scale; the five cases cover every constant, so the -100
   * default is not reached.
   */
  public static int getRoleOrder(Role r){
    switch (r) {
      case UNKNOWN:      return -10;
      case UNAUTHORISED: return 0;
      case USER:         return 10;
      case ADV:          return 50;
      case ADMIN:        return 100;
      default:           return -100;
    }
  }

  public static boolean isUserUnauthorised(String type){
    if (getRole(type).compareTo(Role.UNAUTHORISED) == 0) return true;
    return false;
  }
  
  public static boolean isUserNormal(String type){
    if (getRole(type).compareTo(Role.USER) == 0) return true;
    return false;
  }
    
  public static boolean isUserAdvanced(String type){
    if (getRole(type).compareTo(Role.ADV) == 0) return true;
    return false;
  }
  
  public static boolean isUserAdmin(String type){
    if (getRole(type).compareTo(Role.ADMIN) == 0) return true;
    return false;
  }

  /**
   * Compares exactly and with case, unlike the case-insensitive enum match in getRole.
   */
  public static boolean isUserAdminFirstUse(String type){
  	return type.equals(ADMIN_FIRST_USE);
  }

}
