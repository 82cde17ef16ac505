/*
 * Computes volumes from measured dimensions, turns volumes back into counts, and writes recomputed
 * totals to the local database. Three-dimension volumes multiply the dimensions, divide by
 * 1,000,000 and may scale by a factor from findMultiplier. Log volumes treat a piece as a cylinder
 * for Középátmérő, or for Csúcsátmérő average two end areas whose bottom diameter grows by a
 * findDamageValue factor per unit of length. Each volume is rounded by
 * ViewValueUtils.roundForCategory for its mode before being multiplied by a count. recalcMovement
 * picks which recalculation rewrites a movement's items and totals.
 */
package hu.melrevel.eta.util;

import android.content.Context;

import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;

import java.util.List;

public class VolumeCalculator {

    /**
     * With a factor of 0.6, dimensions 100·150·200 give 0.6·3,000,000/1,000,000 = 1.8, then SARANG
     * rounding. A missing factor gives 0.0, not null. The Integer dimensions are unboxed, so a
     * null one throws NullPointerException.
     */
    public static Double calcCost(Context ctx, StockMovement std) {
        Double cost = 0.0;
        Double catCost = EtaDatabaseHelper.getInstance(ctx).findMultiplier(std.customerName, std.orderCode);
        if (catCost != null) {
            double volume = (double) std.quantityFrom * std.quantityTo * std.quantityUnit;
            cost = catCost * volume / 1000000.0;
            cost = ViewValueUtils.roundForCategory(cost, ProcessingMode.SARANG);
        }

        return cost;

    }

    /**
     * Volume of one item's pieces. Rounding is applied per piece before multiplying by count, so
     * if EGYEDI rounds to two digits, three pieces of 0.1234 give 0.36 rather than 0.37. An
     * unknown projectCode or a missing factor leaves 0.0.
     */
    private static Double calcPieceCost(Context ctx, StockMovement std, StockItem pc) {
        Double cost = 0.0;
        if ("Középátmérő".equals(std.projectCode)) {
            // Diameter and length are both divided by 100; diameter 30 and length 400 give
            // 0.25·π·0.09·4 ≈ 0.2827.
            cost = 0.25 * Math.PI * Math.pow(pc.diameter / 100.0, 2) * (pc.length / 100.0);
            cost = ViewValueUtils.roundForCategory(cost, ProcessingMode.EGYEDI);
            cost = cost * pc.count;
        } else if ("Csúcsátmérő".equals(std.projectCode)) {
            Double factor = EtaDatabaseHelper.getInstance(ctx).findDamageValue(std.customerName, pc.diameter);
            if (factor != null) {
                double topDiameter = pc.diameter / 100.0;
                double topArea = 0.25 * Math.PI * Math.pow(topDiameter, 2);
                double length = pc.length / 100.0;
                // The factor widens the top diameter per unit of length: top 0.30, length 4.00 and
                // factor 0.01 give bottom 0.34. The end areas 0.0707 and 0.0908 average 0.0807,
                // and times 4 that is ≈ 0.323.
                double bottomDiameter = topDiameter + factor * length;
                double bottomArea = 0.25 * Math.PI * Math.pow(bottomDiameter, 2);
                cost = 0.5 * (topArea + bottomArea) * length;
                cost = ViewValueUtils.roundForCategory(cost, ProcessingMode.EGYEDI);
                cost = cost * pc.count;
            }
        }
        return cost;
    }

    /**
     * Same two formulas for a single piece, rounded with the CSOPORTOS rule and never multiplied
     * by a count; the factor is looked up by the species argument instead of a movement.
     */
    public static Double calcGroupCost(Context ctx, String diameterType, int diameter, int length, String species) {
        Double cost = 0.0;
        if ("Középátmérő".equals(diameterType)) {
            cost = 0.25 * Math.PI * Math.pow(diameter / 100.0, 2) * (length / 100.0);
            cost = ViewValueUtils.roundForCategory(cost, ProcessingMode.CSOPORTOS);
        } else if ("Csúcsátmérő".equals(diameterType)) {
            Double factor = EtaDatabaseHelper.getInstance(ctx).findDamageValue(species, diameter);
            if (factor != null) {
                double topDiameter = diameter / 100.0;
                double topArea = 0.25 * Math.PI * Math.pow(topDiameter, 2);
                double len = length / 100.0;
                double bottomDiameter = topDiameter + factor * len;
                double bottomArea = 0.25 * Math.PI * Math.pow(bottomDiameter, 2);
                cost = 0.5 * (topArea + bottomArea) * len;
                cost = ViewValueUtils.roundForCategory(cost, ProcessingMode.CSOPORTOS);
            }
        }
        return cost;
    }

    /**
     * No factor is applied: 100·150·200/1,000,000 gives 3.0 before APRITEK rounding.
     */
    public static Double calcApritekVolume(StockMovement std) {
        double volume = (double) std.quantityFrom * std.quantityTo * std.quantityUnit;
        volume = volume / 1000000.0;
        return ViewValueUtils.roundForCategory(volume, ProcessingMode.APRITEK);
    }

    /**
     * Inverts calcCost: weight is the known volume, minCount and maxCount are two known
     * dimensions, and the result is the third.
     */
    public static Integer calcCountForBatch(Context ctx, ItemRecord record) {
        return calcPieceCount(ctx, record.code, record.label, record.weight, record.minCount, record.maxCount);
    }

    private static Integer calcPieceCount(Context ctx, String customerCode, String orderCode, Double weight, Integer from, Integer to) {
        Integer bcount = 0;
        Double catCost = EtaDatabaseHelper.getInstance(ctx).findMultiplier(customerCode, orderCode);
        if (catCost != null) {
            // For example, weight 1.8, factor 0.6, from 150 and to 200 give
            // 1.8/0.6/150/200·1,000,000 = 100. A zero divisor yields infinity, which Math.round
            // turns into Long.MAX_VALUE and intValue into -1. Null inputs throw
            // NullPointerException on unboxing.
            Long lbcount = Math.round((weight / catCost / from / to) * 1000000);
            bcount = lbcount.intValue();
        }
        return bcount;
    }

    /**
     * Same inversion without a factor lookup, so no Context is needed.
     */
    public static Integer calcCountSimple(ItemRecord record) {
        return calcCountFromVolume(record.weight, record.minCount, record.maxCount);
    }

    /**
     * Works as the inverse of calcApritekVolume without a factor: 3.0/100/150·1,000,000 = 200.
     */
    private static Integer calcCountFromVolume(Double volume, Integer from, Integer to) {
        return Long.valueOf(Math.round((volume / from / to) * 1000000)).intValue();
    }

    /**
     * Builds a String.format pattern, e.g. 3 gives "%.3f"; saveRoundingSettings stores it beside
     * the digit count.
     */
    public static String decimalFormat(int digitCount) {
        return "%." + digitCount + "f";
    }
    
    /**
     * Recomputes each item using the movement's quantityFrom as the shared length. It then stores
     * the summed volume in unitPrice and the summed pieces in status. Returns true only for a non-zero
     * total.
     */
    public static boolean recalcRecord(Context ctx, Long key_me) {
        StockMovement rec = EtaDatabaseHelper.getInstance(ctx).loadMovementById(key_me);
        List<StockItem> pl_list = EtaDatabaseHelper.getInstance(ctx).listItemsByMovement(key_me);
        double totalCost = 0.0;
        int totalPcs = 0;
        // Every item uses its own diameter with the movement's quantityFrom as length, and is
        // rounded with the CSOPORTOS rule before being multiplied by its count.
        if ("Középátmérő".equals(rec.projectCode)) {
            for (StockItem ple : pl_list) {
                ple.quantity = 0.25 * Math.PI * Math.pow(ple.diameter / 100.0, 2) * (rec.quantityFrom / 100.0);
                ple.quantity = ViewValueUtils.roundForCategory(ple.quantity, ProcessingMode.CSOPORTOS) * ple.count;
                EtaDatabaseHelper.getInstance(ctx).updateMovementItem(ple);
                totalCost = totalCost + ple.quantity;
                totalPcs = totalPcs + ple.count;
            }
        } else if ("Csúcsátmérő".equals(rec.projectCode)) {
            for (StockItem ple : pl_list) {
                // Here the factor is looked up by each item's speciesCode, not by the movement's
                // customerName as in calcPieceCost.
                Double factor = EtaDatabaseHelper.getInstance(ctx).findDamageValue(ple.speciesCode, ple.diameter);
                if (factor != null) {
                    double topDiameter = ple.diameter / 100.0;
                    double topArea = 0.25 * Math.PI * Math.pow(topDiameter, 2);
                    double length = rec.quantityFrom / 100.0;
                    double bottomDiameter = topDiameter + factor * length;
                    double bottomArea = 0.25 * Math.PI * Math.pow(bottomDiameter, 2);
                    ple.quantity = 0.5 * (topArea + bottomArea) * length;
                    ple.quantity = ViewValueUtils.roundForCategory(ple.quantity, ProcessingMode.CSOPORTOS);
                    ple.quantity = ple.quantity * ple.count;
                    EtaDatabaseHelper.getInstance(ctx).updateMovementItem(ple);
                    totalCost = totalCost + ple.quantity;                    
                }
                // An item without a factor keeps its stored quantity and adds no volume, but its
                // count is still added to the piece total.
                totalPcs = totalPcs + ple.count;
            }

        }
        // When projectCode matches neither value, no item is touched and 0.0 and 0 are saved as
        // totals.
        rec.unitPrice = totalCost;
        rec.status = totalPcs;
        EtaDatabaseHelper.getInstance(ctx).updateMovement(rec);
        // The result is false with no items, with an unmatched projectCode, or when every item
        // gave zero or had no factor.
        return !Double.valueOf(0.0).equals(totalCost) ? true : false;
    }

    /**
     * Checks, by the enclosing unit's mode, whether moving from customerCode and orderCode to
     * newCustomerCode and newOrderCode keeps the same calculation inputs.
     */
    public static boolean isMatchingStock(Context ctx, Long keraklet_id, String customerCode, String orderCode, String newCustomerCode, String newOrderCode, String projectCode) {
        boolean matches = false;
        EnclosingUnit keraklet = EtaDatabaseHelper.getInstance(ctx).findEnclosingUnitById(keraklet_id);
        // keraklet.type must be a ProcessingMode constant name: any other value throws
        // IllegalArgumentException, and a null unit or type throws NullPointerException.
        switch (ProcessingMode.valueOf(keraklet.type)) {
            case SARANG:
                Double oldCost = EtaDatabaseHelper.getInstance(ctx).findMultiplier(customerCode, orderCode);
                Double newCost = EtaDatabaseHelper.getInstance(ctx).findMultiplier(newCustomerCode, newOrderCode);
                // A missing new multiplier never matches, even when the old one is missing too.
                if (newCost != null && newCost.equals(oldCost)) {
                    matches = true;
                }
                break;
            case APRITEK:
                matches = true;
                break;
            case CSOPORTOS:
                matches = true;
                break;
            case EGYEDI:
                if ("Középátmérő".equals(projectCode)) {
                    matches = true;
                } else if ("Csúcsátmérő".equals(projectCode)) {
                    Integer minDiameter = EtaDatabaseHelper.getInstance(ctx).minStockDiameterByParent(keraklet_id);
                    // The Integer is unboxed here, so null throws NullPointerException; only a
                    // minimum of zero or more goes on to the factor comparison.
                    if (minDiameter >=0) {
                        Double factor = EtaDatabaseHelper.getInstance(ctx).findDamageValue(newCustomerCode, minDiameter);
                        double[] ds_fd = EtaDatabaseHelper.getInstance(ctx).findDamageRow(newCustomerCode);
                        double[] ds_fo = EtaDatabaseHelper.getInstance(ctx).findDamageRow(customerCode);
                        // Needs a factor for the new code at the smallest stored diameter and
                        // exact equality of the first three entries in both codes' damage rows.
                        if (factor != null && ds_fd != null && ds_fo != null && ds_fd[0] == ds_fo[0] && ds_fd[1] == ds_fo[1] && ds_fd[2] == ds_fo[2]) {
                            matches = true;
                        }
                    }
                }
                break;
        }
        return matches;
    }

    /**
     * Solves calcCost for quantityFrom from unitPrice, quantityTo and quantityUnit.
     */
    public static Integer calcPieceCountForRecord(Context ctx, StockMovement std) {
        return calcPieceCount(ctx, std.customerName, std.orderCode, std.unitPrice, std.quantityTo, std.quantityUnit);
    }

    /**
     * Solves calcApritekVolume for quantityFrom: unitPrice 3.0 with quantityTo 150 and
     * quantityUnit 200 gives 100.
     */
    public static Integer calcCountFromRecord(StockMovement std) {
        return calcCountFromVolume(std.unitPrice, std.quantityTo, std.quantityUnit);
    }

    /**
     * Like recalcRecord, this stores the summed volume in unitPrice and the summed pieces in
     * status; each item's volume already includes its piece count.
     */
    public static void recalcPieceCosts(Context ctx, Long key_me) {
        StockMovement rec = EtaDatabaseHelper.getInstance(ctx).loadMovementById(key_me);
        List<StockItem> pl_list = EtaDatabaseHelper.getInstance(ctx).listItemsByMovement(key_me);
        double cost = 0.0;
        int pcs = 0;
        for (StockItem pl : pl_list) {
            // calcPieceCost reads projectCode and customerName from the movement, so every item
            // uses one formula and one species, and an item without a factor is saved as 0.0.
            pl.quantity = VolumeCalculator.calcPieceCost(ctx, rec, pl);
            EtaDatabaseHelper.getInstance(ctx).updateMovementItem(pl);
            cost = cost + pl.quantity;
            pcs = pcs + pl.count;
        }
        rec.unitPrice = cost;
        rec.status = pcs;
        EtaDatabaseHelper.getInstance(ctx).updateMovement(rec);
    }

    /**
     * Recomputes a movement from its items: per piece for EGYEDI, per record for the other modes.
     */
    public static void recalcMovement(Context ctx, Long key_me, ProcessingMode mode) {
        // EGYEDI items keep their own lengths, while the other modes use the movement's
        // quantityFrom. The boolean from recalcRecord is dropped, so callers cannot tell that a
        // total came out zero.
        if (ProcessingMode.EGYEDI.equals(mode)) {
            recalcPieceCosts(ctx, key_me);
        } else {
            recalcRecord(ctx, key_me);
        }
    }

}
