/*
 * Binder interface for registering and unregistering SdkTaskCallback objects and resetting a
 * remote service. asInterface hands back the local object when the binder answers
 * queryLocalInterface for the ITaskBinder descriptor, and otherwise wraps it in TaskBinderProxy.
 * Each proxy method writes the descriptor token and any callback binder into a pooled Parcel,
 * makes a blocking transact with a fixed code (4 for register, 3 for unregister, 5 for reset),
 * then reads the reply for a remote exception. When transact returns false and a default
 * implementation is stored, the call goes to that implementation instead.
 */
package task.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TaskBinder extends IInterface
{
   void registerCallback(SdkTaskCallback callback) throws RemoteException;

   void unregisterCallback(SdkTaskCallback callback) throws RemoteException;

   void reset() throws RemoteException;

   static abstract class TaskBinderStub extends Binder implements TaskBinder
   {
      public static TaskBinder getDefaultImpl()
      {
         // Returns the stored fallback; null means a failed transact just reads the reply.
         return TaskBinderProxy.defaultImpl;
      }

      public static TaskBinder asInterface(IBinder obj)
      {
         if (obj == null)
         {
            // A null binder gives a null interface rather than a proxy around nothing.
            return null;
         }
         IInterface iin = obj.queryLocalInterface("com.m4399.gamecenter.service.aidl.ITaskBinder");
         if (iin != null && iin instanceof TaskBinder)
         {
            return (TaskBinder) iin;
         }
         return new TaskBinderProxy(obj);
      }

      private static class TaskBinderProxy implements TaskBinder
      {
         private IBinder remote;
         public static TaskBinder defaultImpl;

         TaskBinderProxy(IBinder remote)
         {
            this.remote = remote;
         }

         public void registerCallback(SdkTaskCallback callback) throws RemoteException
         {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.m4399.gamecenter.service.aidl.ITaskBinder");
               // A null callback is sent as a null binder, so the remote side gets no object
               // instead of this throwing.
               _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
               boolean _status = this.remote.transact(4, _data, _reply, 0);
               if (_status || TaskBinderStub.getDefaultImpl() == null)
               {
                  // readException rethrows any exception the remote side wrote into the reply, and
                  // returns normally otherwise.
                  _reply.readException();
               } else
               {
                  TaskBinderStub.getDefaultImpl().registerCallback(callback);
               }
            } finally
            {
               // Both parcels are recycled on every exit, including a RemoteException from
               // transact, returning them to the pool.
               _reply.recycle();
               _data.recycle();
            }
         }

         public IBinder asBinder()
         {
            return this.remote;
         }

         public void unregisterCallback(SdkTaskCallback callback) throws RemoteException
         {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.m4399.gamecenter.service.aidl.ITaskBinder");
               _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
               boolean _status = this.remote.transact(3, _data, _reply, 0);
               if (_status || TaskBinderStub.getDefaultImpl() == null)
               {
                  _reply.readException();
               } else
               {
                  TaskBinderStub.getDefaultImpl().unregisterCallback(callback);
               }
            } finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         public void reset() throws RemoteException
         {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.m4399.gamecenter.service.aidl.ITaskBinder");
               boolean _status = this.remote.transact(5, _data, _reply, 0);
               if (_status || TaskBinderStub.getDefaultImpl() == null)
               {
                  _reply.readException();
               } else
               {
                  TaskBinderStub.getDefaultImpl().reset();
               }
            } finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }
      }
   }
}
