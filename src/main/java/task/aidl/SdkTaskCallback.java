/*
 * Binder callback interface with one method, onResult, and a Stub that receives it. The Stub
 * registers itself under the callback descriptor; onTransact checks that token on the first call
 * code, reads one string, passes it to onResult and writes an empty success reply. Descriptor
 * queries get that string back, and other codes go to Binder's default handling.
 */
package task.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SdkTaskCallback extends IInterface
{
   void onResult(String str) throws RemoteException;

   static abstract class Stub extends Binder implements SdkTaskCallback
   {
      public Stub()
      {
         attachInterface(this, "com.m4399.gamecenter.service.aidl.ISdkTaskCallback");
      }

      public IBinder asBinder()
      {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
      {
         switch (code)
         {
         case IBinder.FIRST_CALL_TRANSACTION:
            data.enforceInterface("com.m4399.gamecenter.service.aidl.ISdkTaskCallback");
            this.onResult(data.readString());
            reply.writeNoException();
            return true;
         case IBinder.INTERFACE_TRANSACTION:
            reply.writeString("com.m4399.gamecenter.service.aidl.ISdkTaskCallback");
            return true;
         }
         return super.onTransact(code, data, reply, flags);
      }
   }
}
