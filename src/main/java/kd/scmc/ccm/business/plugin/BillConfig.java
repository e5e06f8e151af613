/*
 * Static lookup tables map five source entity keys to the key of their entry collection and of
 * their price field, filled once in the static initializer. For example, ar_busbill gives entry
 * and e_taxunitprice, while sm_salorder gives billentry and priceandtax.
 */
package kd.scmc.ccm.business.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

public class BillConfig {

    private static Map<String, String> billEntryMap = new HashMap<>();
    private static Map<String, String> priceKeyMap = new HashMap<>();

    static {
        billEntryMap.put("im_saloutbill", "billentry");
        billEntryMap.put("sm_salorder", "billentry");
        billEntryMap.put("ar_finarbill", "entry");
        billEntryMap.put("ar_busbill", "entry");
        billEntryMap.put("sm_delivernotice", "billentry");

        priceKeyMap.put("sm_salorder", "priceandtax");
        priceKeyMap.put("im_saloutbill", "priceandtax");
        priceKeyMap.put("ar_finarbill", "e_taxunitprice");
        priceKeyMap.put("ar_busbill", "e_taxunitprice");
        priceKeyMap.put("sm_delivernotice", "priceandtax");


    }

    @SdkDeprecated
    public static String getEntryKey(String entityKey) {
        // HashMap.get returns null for an unlisted or null key, and callers receive that null
        // unchanged.
        return billEntryMap.get(entityKey);
    }

    @SdkDeprecated
    public static String getPriceKey(String entityKey) {
        return priceKeyMap.get(entityKey);
    }

}
