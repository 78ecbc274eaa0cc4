/*
 * Lists installed packages, reports a Software record for each non-system one to the device API,
 * then waits until every package's size lookup has finished. A Semaphore shared with
 * AppSizeObserver acts as a countdown: each package releases one permit, either at once or from
 * its size callback, and the final acquire succeeds only after all of them have.
 */
package com.renvoro.enterprise.sensor;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.Software;
import com.renvoro.enterprise.utils.Logger;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Semaphore;

public class SoftwareSensor implements ISensor {

  private static Logger mLogger = Logger.getLogger(SoftwareSensor.class);


  /**
   * Application Sensor takes a context as its parameter;
   * the application context is used when it is null.
   * <p/>
   * Generate a list of software names and versions
   */
  @Override
  public void query(Context context) {
    mLogger.info("Starting SoftwareSensor query...");

    if (context == null) {
      context = RenvoroAgent.getAppContext();
    }

    PackageManager pm = context.getPackageManager();

    List<PackageInfo> packages = pm.getInstalledPackages(0);

    // Every package releases one permit, so the final acquire waits for all size callbacks
    Semaphore semaphore = new Semaphore(1 - packages.size(), true);

    // Example: with 3 packages the count starts at -2 and reaches 1 after three releases, letting
    // the final acquire pass; with none, acquire returns at once.
    for (PackageInfo packageInfo : packages) {
      // skip system packages
      if (packageInfo.applicationInfo.uid < 10000) {
        // Skipped packages still release their permit, or the final wait would never complete.
        semaphore.release();
        continue;
      }

      Software software = new Software(
          packageInfo.packageName,
          packageInfo.applicationInfo.name,
          packageInfo.versionName,
          packageInfo.versionCode
      );

      // When no label resource exists, appName keeps the value from the constructor; the keyguard
      // package always gets an empty label.
      if (packageInfo.applicationInfo.labelRes != 0) {
        if (!"com.android.keyguard".equals(packageInfo.applicationInfo.packageName)) {
          CharSequence label = pm.getText(packageInfo.applicationInfo.packageName, packageInfo.applicationInfo.labelRes, packageInfo.applicationInfo);
          software.appName = label != null ? label.toString() : "";
        } else {
          software.appName = "";
        }
      }

      try {
        // getPackageSizeInfo is found by reflection; if the lookup or the invoke throws, the catch
        // releases this package's permit in place of the callback.
        Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo",
                String.class, IPackageStatsObserver.class);
        AppSizeObserver sizeObserver = new AppSizeObserver(software, semaphore);
        getPackageSizeInfo.invoke(pm, packageInfo.packageName, sizeObserver);
      } catch (Exception e) {
        semaphore.release();
      }

      APIFactory.getDeviceAPI().updateSoftware(software.packageName, software);

    }

    try {
      // An interrupt ends the wait silently, so query can return before all sizes have arrived.
      semaphore.acquire();
    } catch (InterruptedException e) {

    }

  }

  private static  class  AppSizeObserver extends IPackageStatsObserver.Stub {

    Software bean;
    Semaphore sem;

    AppSizeObserver(Software bean, Semaphore sem) {
      this.bean = bean;
      this.sem = sem;
    }

    @Override
    public void onGetStatsCompleted(final PackageStats pStats, final boolean succeeded) throws RemoteException {
      // Only codeSize is stored, and the permit is released whether or not succeeded is true.
      bean.size = pStats.codeSize;
      sem.release();
    }

  }
}
