/*
 * Supplies the server base address through one shared instance, along with the endpoint roots
 * built from it. For example, getPortalMvcEndpoint returns the base followed by /Portal/, and
 * getTimeout returns a fixed 30000.
 */
package br.com.calvelio.EASY2Go;

public class Parameters {
    private static Parameters instance = new Parameters();
    private final String redirect_to = "https://portal.example";
    public String getPortalApiEndpoint() { return getRedirect_to() + "/Wkp.Portal.WebApi/api/v1/"; }
    public String getPortalMvcEndpoint() { return getRedirect_to() + "/Portal/"; }
    public String getIdentityServerEndpoint() { return getRedirect_to() + "/Wkp.IdentityServer/"; }

    private Parameters() {
    }
    public static Parameters getInstance() {
        return instance;
    }
    public String getRedirect_to() {
        return redirect_to;
    }
    public int getTimeout() {
        return 30000;
    }
}
