/*
 * Groups timed heart-rate samples into workouts and summarises each one. buildSportRecords takes
 * the list under "hr2SRecord" or "heartRateRecord" and cuts it where consecutive "timeStamps" are
 * more than 60 apart. It keeps runs of at least 60 samples and passes each to buildSportRecord.
 * That method counts every sample as two seconds and derives per-second heart-rate and time
 * details, the average and maximum, and the time and average in five zones relative to maxHr. It
 * adds calories from estimateCalorie and returns everything in one map. Input values are strings
 * and are parsed here.
 */
package ecg.analysis;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SportRecordBuilder {

    /**
     * Returns null for a null or empty list. Each item needs string entries "createTime",
     * "timeStamps" and "heartRateNum". The first item supplies the start time and file name, the
     * last the end time.
     */
    public static Map<String, Object> buildSportRecord(List<Map<String, Object>> data, boolean isMale, int age, int weight, int maxHr, int userIndex) {
        if (data == null) {
            return null;
        }
        if (data.size() == 0) {
            return null;
        }

        Map<String, Object> startItem = data.get(0);
        String startTimeStamp = (String)startItem.get("createTime");
        double startTimeZone = Double.valueOf((String)startItem.get("timeStamps"));
        SimpleDateFormat simpleFormat=new SimpleDateFormat("yyyyMMddHHmmss");
        // timeStamps is taken as epoch seconds with the fraction cut off and formatted in the
        // default time zone, so user 3 gives a name like sport_yyyyMMddHHmmss_3.txt.
        Date startDate = new Date((long)startTimeZone * 1000);
        String startTime = simpleFormat.format(startDate);
        String txtFileName = "sport" + "_" + startTime + "_" + userIndex + ".txt";

        Map<String, Object> endItem = data.get(data.size()-1);
        String endTimeStamp = (String)endItem.get("createTime");
        double endTimeZone = Double.valueOf((String)endItem.get("timeStamps"));

        List<Integer> timeDetailArray = new ArrayList<>();
        List<Integer> heartRateDetailArray = new ArrayList<>();

        int heartRateTotal = 0;
        int heartRateCount = 0;
        int sumTime = 0;
        int maxHeartRate = 0;
        int z0SumTime = 0, z0HeartRateTotal = 0, z0HeartRateCount = 0;
        int z1SumTime = 0, z1HeartRateTotal = 0, z1HeartRateCount = 0;
        int z2SumTime = 0, z2HeartRateTotal = 0, z2HeartRateCount = 0;
        int z3SumTime = 0, z3HeartRateTotal = 0, z3HeartRateCount = 0;
        int z4SumTime = 0, z4HeartRateTotal = 0, z4HeartRateCount = 0;

        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> item = data.get(i);
            String createTime = (String)item.get("createTime");
            double timeStamp = Double.valueOf((String)item.get("timeStamps"));

            // 第一条记录保留原始时间戳, 其余为相对开始时间的偏移
            if (i != 0) {
                timeStamp -= startTimeZone;
            }
            // 每次均为2秒
            int lastSeconds = 2;
            sumTime += lastSeconds;
            int heartRate = Integer.valueOf((String)item.get("heartRateNum"));
            // Each sample fills two one-second slots. The first sample keeps its absolute time in
            // slot 0 but writes 1 in slot 1; later samples write their offset plus j. A start of T
            // and a second sample at T+2 thus give T, 1, 2, 3.
            for (int j = 0; j < lastSeconds; j++) {
                if ((i == 0) && (j > 0)) {
                    timeDetailArray.add(j);
                }
                else {
                    timeDetailArray.add((int)timeStamp+j);
                }

                heartRateDetailArray.add(heartRate);
                // 统计非0心率的总心率次数
                if (heartRate != 0) {
                    heartRateCount += 1;
                    heartRateTotal += heartRate;

                    // 查出最大心率
                    if (maxHeartRate < heartRate){
                        maxHeartRate = heartRate;
                    }
                }
            }
            // 计算最大心率平均
            if(Math.round(heartRate) >= Math.round(maxHr*0.9)){
                // z0 collects rates at or above round(0.9 * maxHr), the next branches step down by
                // 10% of maxHr, and the last catches the rest. For maxHr 190 the bounds are 171,
                // 152, 133 and 114, so 160 goes to z1 and anything below 114, zeros included, goes
                // to z4.
                for (int j = 0; j < lastSeconds; j++) {
                    z0SumTime += 1;
                    if (heartRate != 0) {
                        z0HeartRateCount += 1;
                        z0HeartRateTotal += heartRate;
                    }
                }

            }else if (Math.round(heartRate) < Math.round(maxHr*0.9) && Math.round(heartRate) >= Math.round(maxHr*0.8 )){
                for (int j = 0; j < lastSeconds; j++) {
                    z1SumTime += 1;
                    if (heartRate != 0) {
                        z1HeartRateCount += 1;
                        z1HeartRateTotal += heartRate;
                    }
                }

            }else if (Math.round(heartRate) < Math.round(maxHr*0.8) && Math.round(heartRate) >= Math.round(maxHr*0.7 )){
                for (int j = 0; j < lastSeconds; j++) {
                    z2SumTime += 1;
                    if (heartRate != 0) {
                        z2HeartRateCount += 1;
                        z2HeartRateTotal += heartRate;
                    }
                }

            }else if (Math.round(heartRate) < Math.round(maxHr*0.7) && Math.round(heartRate) >= Math.round(maxHr*0.6 )){
                for (int j = 0; j < lastSeconds; j++) {
                    z3SumTime += 1;
                    if (heartRate != 0) {
                        z3HeartRateCount += 1;
                        z3HeartRateTotal += heartRate;
                    }
                }

            }else {
                for (int j = 0; j < lastSeconds; j++) {
                    z4SumTime += 1;
                    if (heartRate != 0) {
                        z4HeartRateCount += 1;
                        z4HeartRateTotal += heartRate;
                    }
                }

            }
        }

        // 计算平均心率
        int avgHeartRate = (int)Math.round((double)heartRateTotal / heartRateCount);

        // 计算消耗卡路里
        double calorie = estimateCalorie(isMale, age, weight, avgHeartRate, sumTime);

        // 计算最大心率区间详情
        List<Map<String, Object>> heartInterval = new ArrayList<>();
        // An average over zero samples is 0.0/0, which is NaN, and Math.round turns NaN into 0, so
        // avgHeartRate and any empty zone's avgHr come out 0. Zone averages are stored as Long,
        // the overall average as Integer.
        Map<String, Object> z0Interval = new HashMap<>();
        z0Interval.put("time", z0SumTime);
        z0Interval.put("avgHr", Math.round((double)z0HeartRateTotal / z0HeartRateCount));
        heartInterval.add(z0Interval);
        Map<String, Object> z1Interval = new HashMap<>();
        z1Interval.put("time", z1SumTime);
        z1Interval.put("avgHr", Math.round((double)z1HeartRateTotal / z1HeartRateCount));
        heartInterval.add(z1Interval);
        Map<String, Object> z2Interval = new HashMap<>();
        z2Interval.put("time", z2SumTime);
        z2Interval.put("avgHr", Math.round((double)z2HeartRateTotal / z2HeartRateCount));
        heartInterval.add(z2Interval);
        Map<String, Object> z3Interval = new HashMap<>();
        z3Interval.put("time", z3SumTime);
        z3Interval.put("avgHr", Math.round((double)z3HeartRateTotal / z3HeartRateCount));
        heartInterval.add(z3Interval);
        Map<String, Object> z4Interval = new HashMap<>();
        z4Interval.put("time", z4SumTime);
        z4Interval.put("avgHr", Math.round((double)z4HeartRateTotal / z4HeartRateCount));
        heartInterval.add(z4Interval);

        Map<String, Object> value = new HashMap<>();
        value.put("userId", userIndex);
        value.put("dataFrom", 2);
        value.put("heartDetail", heartRateDetailArray);
        value.put("avgHeartRate", avgHeartRate);
        value.put("heartInterval", heartInterval);
        value.put("txtFileName", txtFileName);
        value.put("sumTime", sumTime);
        value.put("timeDetail", timeDetailArray);
        value.put("maxHrBySet", maxHr);
        // Calories are truncated toward zero.
        value.put("calorie", (int)calorie);
        value.put("maxHeartRate", maxHeartRate);
        value.put("startTime", startTimeStamp);
        value.put("endTime", endTimeStamp);

        return value;
    }

    /**
     * record selects "hr2SRecord" over "heartRateRecord"; a missing list gives an empty result.
     */
    public static List<Object> buildSportRecords(Map<String, Object> data, boolean record, boolean isMale, int age, int weight, int maxHr, int userIndex) {
        List<List<Map<String, Object>>> mulitpleRecordArray = new ArrayList<>();
        List<Object> arraySportRecord = new ArrayList<>();

        String resultKey = "heartRateRecord";
        if (record) {
            resultKey = "hr2SRecord";
        }

        List<Map<String, Object>> recordArray = (List<Map<String, Object>>) data.get(resultKey);
        if (recordArray != null) {
            long lastValue = 0;
            // 以心跳记录帧划分运动记录帧
            List<Map<String, Object>> singleRecordArray = new ArrayList<>();
            for (int i = 0; i < recordArray.size(); i++) {
                Map<String, Object> item = recordArray.get(i);
                // timeStamps must be an integer string here, parsed by Integer.valueOf, while
                // buildSportRecord accepts decimals.
                long timeStamp = Integer.valueOf((String)item.get("timeStamps"));

                // The first item compares with itself, so its gap is 0.
                if(i == 0){
                    lastValue = timeStamp;
                }


                // 集合中最后一条记录
                // 大于一分钟则忽略本条数据和之前数据, 直接开始新纪录, 数据不足1分钟丢弃
                // 小于一分钟直接添加该数据且完成该纪录
                if(i == (recordArray.size() - 1)){
                    // The last item joins the open run only if its gap is at most 60. Either way
                    // the run is closed, and it is kept if it has at least 60 items.
                    long lastSeconds = timeStamp - lastValue;
                    if ((lastSeconds > 60)) {
                    }
                    else {
                        singleRecordArray.add(item);
                    }

                    if (singleRecordArray.size() >= 60) {
                        List<Map<String, Object>> tmpArray = new ArrayList<>();
                        // A copy is stored because singleRecordArray is cleared and reused.
                        tmpArray.addAll(singleRecordArray);
                        mulitpleRecordArray.add(tmpArray);
                    }
                    singleRecordArray.clear();
                }
                else {
                    long lastSeconds = timeStamp - lastValue;

                    // 大于一分钟则忽略本条数据和之前数据, 直接开始新纪录, 数据不足1分钟丢弃
                    if ((lastSeconds > 60)) {
                        // A gap over 60 closes the run, and the item after the gap is dropped
                        // rather than starting the new run. Timestamps 0, 2, ..., 118 followed by
                        // 200 keep one 60-item run and discard the item at 200.
                        if (singleRecordArray.size() >= 60) {
                            List<Map<String, Object>> tmpArray = new ArrayList<>();
                            tmpArray.addAll(singleRecordArray);
                            mulitpleRecordArray.add(tmpArray);
                        }

                        singleRecordArray.clear();
                    }
                    else {
                        singleRecordArray.add(item);
                    }
                }

                // Gaps are measured between neighbours, not from the run's start, so a long run
                // with small steps stays one record.
                lastValue = timeStamp;
            }
        }

        for (int i = 0; i < mulitpleRecordArray.size(); i++) {
            List<Map<String, Object>> singleRecordArray = mulitpleRecordArray.get(i);

            if (singleRecordArray.size() >= 60) {
                Map<String, Object> data2Server = buildSportRecord(singleRecordArray, isMale, age, weight, maxHr, userIndex);
                arraySportRecord.add(data2Server);
            }
        }

        return arraySportRecord;
    }

    /**
     * A linear formula per sex, made positive by abs, is scaled by a per-second factor and
     * sportTime. For a male of age 30, weight 75, average 140 over 600 s: 54.1901 × 0.0039834 ≈
     * 0.2159 per second, about 130.
     */
    public static double estimateCalorie(boolean isMale, int age, int weight, int avgHeartRate, int sportTime) {
        double calorie;

        if(isMale){
            calorie = age*0.2017+weight*0.1988+avgHeartRate*0.6309-55.0969;
        }else{
            calorie = age*0.074+weight*0.1263+avgHeartRate*0.4472-20.4022;
        }

        double result = Math.abs(calorie*0.003983428935627789);
        // Without this, a zero average would still give a rate from the constants alone, e.g.
        // male, 30, 75: |6.051 + 14.91 - 55.0969| x 0.0039834, about 0.136 per second.
        if (avgHeartRate == 0) {
            result = 0;
        }

        result = result*sportTime;
        return  result;
    }
}
