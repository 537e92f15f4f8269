/* Stand-in for the OpenVPN engine (not served by any registry): what a bound OpenVPNService offers. */
package com.alrolin.rose.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal extends IInterface {

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        private static final String DESCRIPTOR = "com.alrolin.rose.core.IOpenVPNServiceInternal";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only a binder in the same process is found, so a remote one gives null, whereas
         * generated AIDL code wraps it in a proxy.
         */
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            return binder == null ? null : (IOpenVPNServiceInternal) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
