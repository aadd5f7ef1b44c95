/*
 * Holds a device's usage in the shape the app uses: hourly totals, daily averages and a monthly
 * figure. GetCountersDeserializer accepts two inputs. If a deviceUsage key is present, the JSON is
 * already in this shape. Otherwise it reads the server's usage object, turning each hours entry
 * into a Traffic, each days entry into a Summary and month into monthlyUsage.
 */
package com.garnolia.api.models;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * Usage of one device for one day. The server sends
 * {"usage":{"date":"yyyy-MM-dd","hours":{"0":bytes,..,"23":bytes},"days":{"yyyy-MM-dd":average
 * bytes per hour,..},"month":bytes}}, which GetCountersDeserializer reads; plain Gson writes and
 * reads the fields below, which the deserializer also takes.
 */
public class GetCounters {
    private DeviceUsage deviceUsage;

    public DeviceUsage getDeviceUsage() {
        return deviceUsage;
    }

    public static class DeviceUsage {
        /**
         * The lists start empty, so on the server path a missing hours or days key gives an empty
         * list rather than null.
         */
        private ArrayList<Traffic> trafficList = new ArrayList<>();
        private ArrayList<Summary> summaryList = new ArrayList<>();
        private Info info = new Info();

        public ArrayList<Traffic> getTrafficList() {
            return trafficList;
        }

        public ArrayList<Summary> getSummaryList() {
            return summaryList;
        }

        public Info getInfo() {
            return info;
        }

        public static class Traffic {
            private String hour;
            private String total;

            public String getHour() {
                return hour;
            }

            public String getTotal() {
                return total;
            }
        }

        public static class Summary {
            private String date;
            private float average;

            public String getDate() {
                return date;
            }

            public float getAverage() {
                return average;
            }
        }

        public static class Info {
            /**
             * Defaults to "0", so a usage with no month still reads as zero.
             */
            private String monthlyUsage = "0";

            public String getMonthlyUsage() {
                return monthlyUsage;
            }
        }
    }

    public static class GetCountersDeserializer implements JsonDeserializer<GetCounters> {
        @Override
        public GetCounters deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject root = json.getAsJsonObject();
            // A deviceUsage key marks JSON in this class's own field shape, so a new Gson that
            // doesn't use this deserializer reads it field by field; handing it to the context for
            // GetCounters would come back here.
            if (root.has("deviceUsage")) {
                return new Gson().fromJson(root, GetCounters.class);
            }
            // getAsJsonObject gives null for a missing key, which is caught below; a usage that is
            // not an object throws ClassCastException instead.
            JsonObject usage = root.getAsJsonObject("usage");
            if (usage == null) {
                throw new JsonParseException("no usage in counters");
            }
            DeviceUsage deviceUsage = new DeviceUsage();
            if (usage.has("hours")) {
                // Entries keep the order of the JSON keys. For {"0":512,"1":"40"} this adds hour
                // "0" with total "512", then hour "1" with total "40", since getAsString accepts
                // numbers and strings alike.
                for (Map.Entry<String, JsonElement> e : usage.getAsJsonObject("hours").entrySet()) {
                    DeviceUsage.Traffic traffic = new DeviceUsage.Traffic();
                    traffic.hour = e.getKey();
                    traffic.total = e.getValue().getAsString();
                    deviceUsage.trafficList.add(traffic);
                }
            }
            if (usage.has("days")) {
                for (Map.Entry<String, JsonElement> e : usage.getAsJsonObject("days").entrySet()) {
                    DeviceUsage.Summary summary = new DeviceUsage.Summary();
                    summary.date = e.getKey();
                    // getAsFloat parses both numbers and numeric strings, so 12.5 and "12.5" both
                    // give 12.5; a non-numeric value throws NumberFormatException.
                    summary.average = e.getValue().getAsFloat();
                    deviceUsage.summaryList.add(summary);
                }
            }
            if (usage.has("month")) {
                deviceUsage.info.monthlyUsage = usage.get("month").getAsString();
            }
            GetCounters counters = new GetCounters();
            counters.deviceUsage = deviceUsage;
            return counters;
        }
    }
}
