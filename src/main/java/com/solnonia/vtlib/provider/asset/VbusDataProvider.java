/*
 * Converts vehicle bus readings (VbusData) to and from rows of the vbus data table.
 * toContentValues starts from the common values of toValues and adds every reading through
 * putValue. toVbusData calls readInto and then reads each column only when it is not NULL, so a
 * missing reading stays unset on the model rather than becoming zero or false. The IModel
 * overrides cast and delegate so the generic ModelProvider base can use this class. Column names
 * are repeated as literals in both methods, so a renamed column must change in both.
 */
package com.solnonia.vtlib.provider.asset;

import com.solnonia.vtlib.provider.VtProviderContract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.VtProviderContract.VbusDataTable;

import org.joda.time.DateTime;

public final class VbusDataProvider extends ModelProvider {
    public VbusDataProvider(Context context) {
        super(context, VbusDataTable.HELPER.getContentUri(), VbusDataTable.HELPER.getColumns());
    }

    /**
     * All readings except user_id are passed as objects, so a null getter result is handed to
     * putValue as is; user_id is boxed from a primitive and is always present.
     */
    public ContentValues toContentValues(VbusData model) {
        ContentValues values = toValues((IModel) model);
        putValue(values, "asset_id", model.getAssetId());
        putValue(values, "battery_voltage", model.getBatteryVoltage());
        putValue(values, "driver_history_id", model.getDriverHistoryId());
        putValue(values, "engine_coolant_temp", model.getEngineCoolantTemp());
        putValue(values, "engine_oil_pressure", model.getEngineOilPressure());
        putValue(values, "engine_speed_rpm", model.getEngineSpeedRpm());
        putValue(values, "engine_total_hours", model.getEngineTotalHours());
        putValue(values, "fuel_economy", model.getFuelEconomy());
        putValue(values, "fuel_rate", model.getFuelRate());
        putValue(values, "fuel_total_used", model.getFuelTotalUsed());
        putValue(values, "high_res_odometer", model.getHighResOdometer());
        putValue(values, "ignition", model.getIgnition());
        putValue(values, "latitude", model.getLatitude());
        putValue(values, "longitude", model.getLongitude());
        putValue(values, "odometer", model.getOdometer());
        putValue(values, "parking_brake", model.getParkingBrake());
        putValue(values, "pto_status", model.getPtoStatus());
        putValue(values, "seat_belt", model.getSeatBelt());
        // The timestamp goes in as a DateTime, while toVbusData reads it back with getLong as
        // epoch milliseconds, so the round trip relies on putValue storing that form.
        putValue(values, "timestamp", model.getTimestamp());
        putValue(values, "throttle", model.getThrottle());
        putValue(values, "trip_odometer", model.getTripOdometer());
        putValue(values, "trans_current_gear", model.getTransCurrentGear());
        putValue(values, "user_id", Long.valueOf(model.getUserId()));
        putValue(values, "vehicle_speed", model.getVehicleSpeed());
        putValue(values, "vin", model.getVin());
        return values;
    }

    /**
     * The cursor must be on a row, and the row must contain every column named here; any reading
     * whose column is NULL keeps the value VbusData's constructor gave it.
     */
    public VbusData toVbusData(Cursor cursor) {
        VbusData obj = new VbusData();
        readInto(cursor, obj);
        // Ids are kept as boxed Long, so a NULL column leaves them null on the model.
        if (!cursor.isNull(cursor.getColumnIndex("asset_id"))) {
            obj.setAssetId(Long.valueOf((long) cursor.getLong(cursor.getColumnIndex("asset_id"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("driver_history_id"))) {
            obj.setDriverHistoryId(Long.valueOf((long) cursor.getLong(cursor.getColumnIndex("driver_history_id"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("battery_voltage"))) {
            obj.setBatteryVoltage(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("battery_voltage"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("engine_speed_rpm"))) {
            obj.setEngineSpeedRpm(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("engine_speed_rpm"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("engine_coolant_temp"))) {
            obj.setEngineCoolantTemp(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("engine_coolant_temp"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("engine_oil_pressure"))) {
            obj.setEngineOilPressure(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("engine_oil_pressure"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("engine_total_hours"))) {
            obj.setEngineTotalHours(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("engine_total_hours"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("fuel_economy"))) {
            obj.setFuelEconomy(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("fuel_economy"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("fuel_total_used"))) {
            obj.setFuelTotalUsed(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("fuel_total_used"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("fuel_rate"))) {
            obj.setFuelRate(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("fuel_rate"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("high_res_odometer"))) {
            obj.setHighResOdometer(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("high_res_odometer"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("ignition"))) {
            // Any positive value reads as true, so 1 gives true while 0 and negative values give
            // false.
            obj.setIgnition(Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("ignition")) > 0));
        }
        if (!cursor.isNull(cursor.getColumnIndex("latitude"))) {
            obj.setLatitude(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("latitude"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("longitude"))) {
            obj.setLongitude(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("longitude"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("odometer"))) {
            obj.setOdometer(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("odometer"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("parking_brake"))) {
            // Kept as the raw Integer rather than a boolean, so values other than 0 and 1 are not
            // folded away.
            obj.setParkingBrake(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("parking_brake"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("pto_status"))) {
            obj.setPtoStatus(Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("pto_status")) > 0));
        }
        if (!cursor.isNull(cursor.getColumnIndex("seat_belt"))) {
            // True only for exactly 1, so a stored 2 reads as false, unlike ignition and
            // pto_status, which accept any positive value.
            obj.setSeatBelt(Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("seat_belt")) == 1));
        }
        if (!cursor.isNull(cursor.getColumnIndex("throttle"))) {
            obj.setThrottle(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("throttle"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("timestamp"))) {
            // Epoch milliseconds become a DateTime in the default zone.
            obj.setTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex("timestamp"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("trans_current_gear"))) {
            obj.setTransCurrentGear(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("trans_current_gear"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("trip_odometer"))) {
            obj.setTripOdometer(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("trip_odometer"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("user_id"))) {
            // A NULL user_id leaves the model's user id at its default.
            obj.setUserId((long) cursor.getLong(cursor.getColumnIndex("user_id")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("vehicle_speed"))) {
            obj.setVehicleSpeed(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("vehicle_speed"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("vin"))) {
            obj.setVin(cursor.getString(cursor.getColumnIndex("vin")));
        }
        return obj;
    }

    /**
     * Throws ClassCastException if the model is not VbusData.
     */
    @Override
    public ContentValues toContentValues(IModel iModel) {
        return toContentValues((VbusData) iModel);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return (IModel) toVbusData(cursor);
    }
}
