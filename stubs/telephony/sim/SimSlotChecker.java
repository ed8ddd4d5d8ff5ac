package telephony.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the SIM slot library: reads the phone count and the SIM state of slots 0 and 1 from
 * TelephonyManager.
 */
public class SimSlotChecker {
    private final TelephonyManager telephonyManager;

    private SimSlotChecker(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    public static SimSlotChecker from(Context context) {
        return new SimSlotChecker((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    public boolean isDualSim() {
        return telephonyManager.getPhoneCount() >= 2;
    }

    public boolean isSimOneReady() {
        return telephonyManager.getSimState(0) == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isSimTwoReady() {
        return telephonyManager.getSimState(1) == TelephonyManager.SIM_STATE_READY;
    }
}
