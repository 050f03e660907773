// Stand-in for FreeWheel AdManager's CTSAdRequestConfiguration: the request of a stream with stitched ads (CTSAdContext).
package tv.freewheel.ad.request.config;

import java.util.Date;

import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.request.config.utils.Size;

public class CTSAdRequestConfiguration extends AdRequestConfiguration {
    private final String contentStreamURL;
    private final IConstants.CTSUrlEncryptionType encryptionType;
    private final String accountPid;
    private final String accountId;

    public CTSAdRequestConfiguration(String serverUrl, String profile, Size size, String contentStreamURL,
                                     IConstants.CTSUrlEncryptionType encryptionType, String accountPid, String accountId) {
        super(serverUrl, profile, size);
        this.contentStreamURL = contentStreamURL;
        this.encryptionType = encryptionType;
        this.accountPid = accountPid;
        this.accountId = accountId;
    }

    public String getContentStreamURL() {
        return contentStreamURL;
    }

    public IConstants.CTSUrlEncryptionType getEncryptionTypeForContentStreamURL() {
        return encryptionType;
    }

    /** The stand-in takes no override date, so the server's own clock applies. */
    public Date getDate() {
        return null;
    }

    public String getAccountPid() {
        return accountPid;
    }

    public String getAccountId() {
        return accountId;
    }
}
