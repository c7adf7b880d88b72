/*
 * Parses the gripper's hardware report, a bracketed comma-separated list of integers, into a
 * version string, a firmware version triple, a model id and a serial number with its production
 * date. readHWInfo fills the fields that the getters return; before it runs, version and serial
 * are empty and the model is UNKNOWN. SimpleDate handles two date encodings. Platform-1 models use
 * a day count built from 31-day months and 12-month years starting at 2000. Platform-2 models use
 * a DOS-style bit-packed word. compareVersions is a standalone helper for dotted version strings.
 */
package ixvaTec;

import com.valrovio.model.ModelId;

import java.util.ArrayList;
import java.util.List;

public class HardwareVersion
{
    /**
     * Calendar date with the year as a full number such as 2019; month and day are 1-based, and
     * the methods below pack them in two different ways.
     */
    public static class SimpleDate {
        int year;
        int month;
        int day;
        public int toInt31x12(){
            // Counts days from 2000-01-01 as if every month had 31 days and every year twelve such
            // months: 2019-03-05 gives 4 + 2*31 + 19*372 = 7134.
            return day - 1 + (month - 1)*31 + (year - 2000)*12*31;
        }
        public int toDosFormatInt() {
            /*Bits 0 through 4 are the day of the month from 1 to 31, inclusive.
              Bits 5 through 8 are the month number from 1 to 12, inclusive.
              Bits 9 through 15 are the year, from 0 to 127, representing 2000 to 2127.*/
            int t = 0;
            // Each field is masked to its width before shifting, so out-of-range values wrap
            // instead of spilling into a neighbour: 2019-03-05 gives 19<<9 | 3<<5 | 5 = 9829.
            t = t | ((year - 2000) & 0b1111111) << 9;
            t = t | (month & 0b1111) << 5;
            t = t | day & 0b11111;
            return t;
        }
        public void decodePlatform1date(int inputDate) {
            // Reverses toInt31x12: the remainder modulo 31 is the zero-based day and the quotient
            // modulo 12 the zero-based month. For 7134 the day is 4, the month 230 - 19*12 = 2 and
            // the year 2019, stored as 2019-03-05.
            int days = inputDate - (inputDate/31)*31;
            int month = (inputDate - days)/31 - (inputDate/(31*12))*12;
            int years =  (inputDate/(31*12)) + 2000;
            this.day = days +1;
            this.month = month +1;
            this.year = years;
        }
        String toISO8601() {
            return (String.format("%04d-%02d-%02d",year,month,day));
        }
    }

    private String version="";
    private String serialNumber="";
    private int HWVersion;
    private int FWVersionMajor;
    private int FWVersionMinor;
    private int FWVersionBuild;
    private String gripperFirmwareVersionTriple = "";
    private int onrobotModelIdNumber = -1;
    private ModelId modelId = ModelId.UNKNOWN;
    private static final String PRODUCTION_LOCATION_ODENSE = "100";

    @SuppressWarnings("MagicNumber")
    public void readHWInfo(String scriptOutput)
    {
        // At most 20 values are held; only positions 0 to 9 and 14 are read below.
        final int numberOfElements = 20;
        int[] data= new int[numberOfElements];
        int i = 0;
        // Only the text between the first '[' and the first ']' is parsed, and each element must
        // be a plain integer, since Integer.parseInt rejects anything else, including spaces.
        int sI = scriptOutput.indexOf('[');
        int eI = scriptOutput.indexOf(']');
        String subS = scriptOutput.substring(sI+1,eI);
        // Each pass consumes the text up to the next comma; once no comma remains, the final
        // element is parsed after the loop.
        do
        {
            data[i] = Integer.parseInt(subS.substring(0,subS.indexOf(',')));
            subS = subS.substring(subS.indexOf(',') + 1);
        } while (++i < numberOfElements && subS.contains(","));
        data[i] = Integer.parseInt(subS);
        // Only 1.4 or above has the HW versions adden on to.
        if(data[0]<128)
        {
            // With data[0] below 128 no other element is read, so the model stays UNKNOWN, the
            // model number stays -1 and the version numbers stay 0.
            version = new String("<1.4");
            serialNumber= new String("");
        } else {
            // At 128 or above the hardware version is the value minus 128, so 130 gives 2.
            HWVersion = data[0] - 128;
            FWVersionMajor = data[1];
            FWVersionMinor = data[2];
            FWVersionBuild = data[14];
            onrobotModelIdNumber = data[5]; // 0->RG2 1->RG6
            SimpleDate productionSimpleDate = null;
            modelId = ModelId.valueOf(onrobotModelIdNumber);

            // The running number is big-endian across two elements: 18 and 52 give 18*256 + 52 =
            // 4660.
            int runningNumber = (data[6] << 8) + data[7];
            if (modelId.isPlatform1()) {
                // Platform-1 dates are 31x12 day counts split over two elements, high part first.
                int dateFW = (data[3] << 8) + data[4];
                SimpleDate firmwareDate = new SimpleDate();
                firmwareDate.decodePlatform1date(dateFW);
                int dateProduction = (data[8] << 8) + data[9];
                productionSimpleDate = new SimpleDate();
                productionSimpleDate.decodePlatform1date(dateProduction);
                // From 2019 on, and only when the production word is not 65535, the
                // location-prefixed serial is used. Otherwise the older RG format is used, unless
                // either word is 65535, which leaves the serial empty.
                if((productionSimpleDate.year>=2019) && dateProduction!=65535){
                    // runningNumberAfter20190101
                    serialNumber = runningNumberAfter20190101Platform1and2toSNString(runningNumber, productionSimpleDate);
                } else {
                    if ((runningNumber==65535) || (dateProduction==65535)){
                        serialNumber = new String("");
                    }
                    else{
                        serialNumber=runningNumberPlatform1toSNString(runningNumber,productionSimpleDate,onrobotModelIdNumber);
                    }
                }
                // The platform-1 version leads with the hardware version; the platform-2 branch
                // below uses major.minor.build instead.
                version = "" + HWVersion + "." + FWVersionMajor + "." + FWVersionMinor + " (" + firmwareDate.toISO8601() + ")";
                StringBuilder s = new StringBuilder();
                s.append(HWVersion).append(".").append(FWVersionMajor).append(".").append(FWVersionMinor);
                gripperFirmwareVersionTriple = s.toString();
            }
            // This check is separate from the platform-1 branch; a model that matches neither
            // leaves version, serial and triple unchanged.
            if(modelId.isPlatform2()){
                // Platform-2 dates arrive as DOS-style bit fields split over two elements.
                SimpleDate firmwareSimpleDate = decodeP2dateToSimpleDate(data[3],data[4]);
                productionSimpleDate = decodeP2dateToSimpleDate(data[8], data[9]);
                version = "" + FWVersionMajor + "." + FWVersionMinor + "." + FWVersionBuild + " (" + firmwareSimpleDate.toISO8601() + ")";
                StringBuilder s = new StringBuilder();
                s.append(FWVersionMajor).append(".").append(FWVersionMinor).append(".").append(FWVersionBuild);
                gripperFirmwareVersionTriple = s.toString();

                // Platform-2 serials always use the location-prefixed format.
                serialNumber = runningNumberAfter20190101Platform1and2toSNString(runningNumber,productionSimpleDate);                
            }
        }
    }

    public SimpleDate decodeP2dateToSimpleDate(int msByte, int lsByte) {
        int i = (msByte<<8)+ lsByte;
        int d,m,y;
        d = i & 0b11111;
        i = i >> 5;
        m = i & 0b1111;
        i = i >> 4;
        y = i;

        SimpleDate date = new SimpleDate();
        date.day=d;
        date.month=m;
        date.year=y+2000;
        return date;
    }

    /**
     * Prefixes the production-location code, zero-pads the running number to seven digits and
     * appends the ISO date: number 1234 made on 2019-03-05 gives "1000001234 (2019-03-05)".
     */
    public static String runningNumberAfter20190101Platform1and2toSNString(int intputRN, SimpleDate productionSimpleDate){
        return String.format("%s%07d (%s)", PRODUCTION_LOCATION_ODENSE, intputRN, productionSimpleDate.toISO8601());
    }
    /**
     * Builds the older platform-1 serial; model number 0 maps to "2", 1 maps to "6", and any other
     * number adds no digit.
     */
    private String runningNumberPlatform1toSNString(int inputRN, SimpleDate productionDate, int inputModelID){
        String returnValue = new String();
        String modelString = new String();
        if(inputModelID == 0) {
            modelString = "2";
        }
        else if (inputModelID == 1) {
            modelString = "6";
        }
        // Numbers below 16384 give "RG", the model digit, the number plus 10200 and a two-digit
        // year: model 0, number 5 and year 2018 give "RG21020518".
        if (inputRN<16384)
        {
            returnValue = "RG";
            returnValue = returnValue + modelString;
            returnValue = returnValue + (inputRN+10200);
            returnValue = returnValue + String.format("%02d",productionDate.year-2000);
        }
        else
        {
            // Otherwise bits 14-15 plus 17 form a two-digit prefix and the low 14 bits are padded
            // to six digits: model 1 with 16385 (0x4001) gives "618000001".
            returnValue = modelString;
            returnValue = returnValue + (((inputRN & 0xC000) >> 14) + 17);
            returnValue = returnValue + String.format("%06d",(inputRN & 0x3FFF));
        }
        returnValue = returnValue+" ";
        // A running number of 0 yields an empty serial whichever branch ran above.
        if (inputRN==0) {
            returnValue = "";
        }
        else {
            returnValue = returnValue + "(" + productionDate.toISO8601() + ")";
        }
        return returnValue;
    }
    public String getGripperFirmwareVersionTriple(){
        return(gripperFirmwareVersionTriple);
    }

    /**
     * Compares dotted numeric versions part by part, treating missing parts as 0. Returns 1, -1 or
     * 0. "1.2" equals "1.2.0", and "1.10" is above "1.9" because the parts are compared as
     * integers.
     */
    @SuppressWarnings("NestedForDepth")
    static public int compareVersions(String fwVersion, String capVersion)
    {
        String[] comp1= fwVersion.split("\\.",-1);
        String[] comp2 = capVersion.split("\\.",-1);
        int len1 = comp1.length;
        int len2 = comp2.length;
        int lmax = Math.max(len1,len2);
        List<Integer> list1 = new ArrayList<>(lmax);
        List<Integer> list2 = new ArrayList<>(lmax);
        System.out.println("len1= "+len1+", len2="+len2);
        for(int i = 0; i <lmax; ++i)
        {
            list1.add(i<len1?Integer.parseInt(comp1[i]):0);
            list2.add(i<len2?Integer.parseInt(comp2[i]):0);
        }
        for(int i=0;i<lmax;++i)
        {
            Integer v1 = list1.get(i);
            Integer v2 = list2.get(i);
            if(v1>v2)
                return 1;
            if(v1<v2)
                return -1;
        }
        return 0;
    }

    public ModelId getModelId() {
        return modelId;
    }

    public int getOnrobotModelIdNumber() {
        return onrobotModelIdNumber;
    }

    public int getVersionHW() {
        return HWVersion;
    }

    public int getFWVersionMajor() {
        return FWVersionMajor;
    }

    public int getFWVersionBuild() {
        return FWVersionBuild;
    }

    public String getVersion() {
        return version;
    }
    public String getSerialNumber() {
        return serialNumber;
    }

}
