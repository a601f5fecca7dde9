/*
 * Binder interface for a measurement service that takes events, user attributes and conditional
 * user properties, each scoped either to a zzeb app object or to app id and origin strings.
 * MeasurementServiceStub unpacks incoming transactions into these calls.
 */
package service.ipc;

import android.os.IInterface;

import com.google.android.gms.internal.measurement.zzeb;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.internal.measurement.zzex;
import com.google.android.gms.internal.measurement.zzka;

import java.util.List;

public interface MeasurementService extends IInterface {
    void resetAppData(zzeb app);

    void logEvent(zzex event, String appId, String origin);

    java.lang.String getAppInstanceId(zzeb app);

    List<zzef> getConditionalUserPropertiesForApp(java.lang.String origin, java.lang.String name, zzeb app);

    List<zzef> getConditionalUserProperties(java.lang.String appId, java.lang.String origin, java.lang.String name);

    /**
     * Transaction 10 reads the long first and then three strings in turn, so this parameter order
     * is also the wire order.
     */
    void logEventWithTime(long time, java.lang.String first, java.lang.String second, java.lang.String third);

    void storeEvent(zzex event, zzeb app);

    void startAppMeasurement(zzeb app);

    void clearConditionalUserProperty(zzef property);

    void setConditionalUserProperty(zzef property, zzeb app);

    List<zzka> getUserAttributes(java.lang.String origin, java.lang.String name, boolean includeInternal, zzeb app);

    void upload(zzeb app);

    byte[] getEventBytes(zzex event, java.lang.String appId);

    void setUserAttribute(zzka attribute, zzeb app);

    /**
     * Unlike getUserAttributes, this variant names the app by an id string instead of a zzeb and
     * takes the boolean after the strings.
     */
    List<zzka> getUserAttributesByOrigin(java.lang.String appId, java.lang.String origin, java.lang.String name, boolean includeInternal);

    List<zzka> getAllUserAttributes(zzeb app, boolean includeInternal);
}
