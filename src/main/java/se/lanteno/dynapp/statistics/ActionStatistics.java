package se.lanteno.dynapp.statistics;

/**
 * The statistics an action's JSON names for itself ({@code "statistics": {"action", "parameter"}}),
 * recorded beside the action's own name and parameter. Either value may be null.
 */
public class ActionStatistics {

    private final String action;
    private final String parameter;

    public ActionStatistics(String action, String parameter) {
        this.action = action;
        this.parameter = parameter;
    }

    String getAction() {
        return action;
    }

    String getParameter() {
        return parameter;
    }
}
