// Stand-in for the maker's DRM library (libPribenixDrmJNI-<model>.so, a licence check), which cannot be had
// here. It shadows the natives of PribenixDrmNative that the app calls and always refuses: no content is ever
// licensed by it.
package host;

import com.pribenix.iduplayer.drm.PribenixDrmNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PribenixDrmNative.class)
public class DrmLibrary {
	/** NED refusal: the period rule has expired. */
	public static final int NED_REFUSED = -2;
	/** MS refusal: the expired-period status. */
	public static final int MS_REFUSED = 0xf0002004;
	public static final int FAILED = -1;

	@Implementation
	protected static int PRIBENIX_CheckPermission(String sCertKey, byte[] szContentId,
			byte[] szMessageCode, byte[] szExpiration, byte[] usage,
			byte[] szCID, byte[] szContentPath, byte[] szContentCode,
			long[] nRemain_Play_Count, long[] nRemain_Total_Play_Time,
			long[] nRemain_Time_Limit) {
		return NED_REFUSED;
	}

	@Implementation
	protected static int PRIBENIX_GetStatus(String sCertKey, byte[] szContentId,
			byte[] szExpiration, long[] nRemainPlayCount, long[] nRemainTotalPlayTime,
			byte[] szLicenseFinishedDate, byte[] szExpirationTime, long[] nRemainTimeLimit) {
		return MS_REFUSED;
	}

	@Implementation
	protected static int PRIBENIX_Discount2(String sCertKey) {
		return FAILED;
	}

	@Implementation
	protected static int PRIBENIX_Discount(String szContentId) {
		return FAILED;
	}

	@Implementation
	protected static int PRIBENIX_LMS_Open() {
		return FAILED;
	}

	@Implementation
	protected static int PRIBENIX_LMS_Close(short nSID) {
		return FAILED;
	}

	@Implementation
	protected static int PRIBENIX_LMS_Play(short nSID) {
		return FAILED;
	}

	@Implementation
	protected static int PRIBENIX_LMS_Stop(short nSID) {
		return FAILED;
	}
}
