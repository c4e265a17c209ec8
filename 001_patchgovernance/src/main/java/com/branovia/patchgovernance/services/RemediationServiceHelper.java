/*
 * Turns a compliance query value into an integer predicate, and pulls that value out of a nested
 * query map so it can be applied separately.
 */
package com.branovia.patchgovernance.services;

import com.branovia.utils.MapUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;

@Component
public class RemediationServiceHelper {
  static final String SERVERS_COMPLIANCE = "serverCompliance";

  /**
   * Null matches everything. A map is checked for $gt, $gte, $lt, $lte and $eq in that order and
   * the first non-null one wins, so {$gt: 5, $lt: 10} gives only i > 5. Any other value means
   * equality.
   */
  public Predicate<Integer> getFilterPredicate(Object complianceQry) {
    if (complianceQry == null)
      return i -> true;

    if (complianceQry instanceof Map) {
      Map complianceQryMap = (Map) complianceQry;
      if (complianceQryMap.get("$gt") != null) {
        return i -> i > getIntegerArgument(complianceQryMap.get("$gt"));
      } else if (complianceQryMap.get("$gte") != null) {
        return i -> i >= getIntegerArgument(complianceQryMap.get("$gte"));
      } else if (complianceQryMap.get("$lt") != null) {
        return i -> i < getIntegerArgument(complianceQryMap.get("$lt"));
      } else if (complianceQryMap.get("$lte") != null) {
        return i -> i <= getIntegerArgument(complianceQryMap.get("$lte"));
      } else if (complianceQryMap.get("$eq") != null) {
        return getEqPredicate(complianceQryMap.get("$eq"));
      } else {
        throw new UnsupportedOperationException("Unknown operator for query " + complianceQry);
      }
    } else {
      return getEqPredicate(complianceQry);
    }
  }

  private Predicate<Integer> getEqPredicate(Object complianceQry) {
    return i -> i.equals(getIntegerArgument(complianceQry));
  }

  /**
   * Strings are parsed, so "7" and 7 both give 7. Each lambda reads its argument on every test, so
   * a bad or non-numeric argument throws when the predicate is tested, not when it is built.
   */
  private Integer getIntegerArgument(Object complianceArgument) {
    if (complianceArgument instanceof String) {
      return Integer.valueOf((String) complianceArgument);
    } else if (complianceArgument instanceof Integer) {
      return (Integer) complianceArgument;
    } else {
      throw new UnsupportedOperationException("Unknown argument for compliance " + complianceArgument);
    }
  }

  // find any SERVERS_COMPLIANCE sub-json,
  // for multiple values, get from 1st and remove from all
  public Object extractAndRemoveFromMapServersCompliance(Map<String, Object> compQueryMap) {
    List<Map<String, Object>> complianceQryList = MapUtil.findMapsWithKey(compQueryMap, SERVERS_COMPLIANCE, new LinkedList<>());
    // Stays null when no map holds the key, and getFilterPredicate treats null as match-all.
    Object complianceQry = null;
    if (!complianceQryList.isEmpty()) {
      complianceQry = complianceQryList.get(0).get(SERVERS_COMPLIANCE);
      complianceQryList.forEach(qryMap -> qryMap.remove(SERVERS_COMPLIANCE));
    }

    return complianceQry;
  }

}
