/*
 * Keeps rules keyed by their id in a sorted map, reached through one lazily created shared
 * instance. putRule replaces any earlier rule with the same id, and getRulesMap returns the live
 * map itself, not a copy.
 */
package com.melmelio.smart.control.rules;

import com.melmelio.core.model.Rule;

import java.util.SortedMap;
import java.util.TreeMap;

public class RuleManager {

    public static RuleManager instance;

    public SortedMap<String,Rule> rulesMap;

    public RuleManager() {
        rulesMap = new TreeMap<>();
    }

    public static synchronized RuleManager getInstance() {
        if(instance == null) {
            instance = new RuleManager();
        }
        return instance;
    }

    public void clear() {
        rulesMap.clear();
    }

    public void putRule(Rule rule) {
        rulesMap.put(rule.getId(),rule);
    }

    public Rule getRule(String id) {
        return rulesMap.get(id);
    }

    public SortedMap<String, Rule> getRulesMap() {
        return rulesMap;
    }
}
