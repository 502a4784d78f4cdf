/*
 * Keeps a goal row as a list of variables, each carrying nine per-priority strengths in its values
 * array. addVariable and removeVariable maintain the list and each variable's inGoalRow flag.
 * updateFromRow substitutes another row into the goal, and pickPivot chooses an entry by comparing
 * strengths from index 8 down to 0. The single Cursor in current serves as a scratch pointer
 * shared by these methods and toString, so their calls overwrite each other's jVar.
 */
package app.solver;

import java.util.Arrays;

public final class GoalRow extends Row {

    /**
     * Only the first numEntries slots are live; later slots may hold stale references.
     */
    public Variable[] variables = new Variable[128];
    /**
     * Scratch array used only while re-sorting in addVariable.
     */
    public Variable[] sortBuffer = new Variable[128];
    public int numEntries = 0;
    public Cursor current = new Cursor();

    /**
     * A view over one variable: toString prints its nine strengths, and compareTo returns the
     * difference of ids.
     */
    public final class Cursor implements Comparable {

        public Variable jVar;

        @Override
        public final String toString() {
            String result = "[ ";
            if (jVar != null) {
                for (int i = 0; i < 9; i++) {
                    result += jVar.values[i] + " ";
                }
            }
            result += "] " + jVar;
            return result;
        }

        @Override
        public final int compareTo(Object o) {
            Variable converterVariable = (Variable)o;
            return jVar.id - converterVariable.id;
        }
    }

    public GoalRow(Cache cache) {
        super(cache);
    }

    @Override
    public final boolean isEmpty() {
        return numEntries == 0;
    }

    public final void addVariable(Variable variable) {
        // Capacity doubles when full, so 128 entries grow to 256 on the 129th add.
        if (numEntries + 1 > variables.length) {
            variables = Arrays.copyOf(variables, variables.length * 2);
            sortBuffer = Arrays.copyOf(variables, variables.length * 2);
        }
        variables[numEntries] = variable;
        numEntries++;
        // Re-sorts with VariableIdComparator only when the new id is smaller than the previous
        // last entry's id, so ids appended in increasing order skip the sort.
        if (numEntries > 1 && variables[numEntries - 2].id > variable.id) {
            for (int i = 0; i < numEntries; i++) {
                sortBuffer[i] = variables[i];
            }
            Arrays.sort(sortBuffer, 0, numEntries, new VariableIdComparator());
            for (int i = 0; i < numEntries; i++) {
                variables[i] = sortBuffer[i];
            }

        }
        // Registers this row as a client of the variable; addClient ignores a repeat registration.
        variable.inGoalRow = true;
        variable.addClient(this);
    }

    public final void removeVariable(Variable variable) {
        // Removes only the first match and shifts later entries left, keeping their order; a
        // variable that is absent leaves the row unchanged.
        for (int i = 0; i < numEntries; i++) {
            if (variables[i] == variable) {
                for (; i < numEntries - 1; i++) {
                    variables[i] = variables[i + 1];
                }
                numEntries--;
                variable.inGoalRow = false;
                return;
            }
        }
    }

    // Substitutes the given row's entries into this goal and drops its pivot variable.
    @Override
    public final void updateFromRow(Solver solver, Row row, boolean removeVariable) {
        Variable pivotVariable = row.constantVariable;
        // A row without a pivot variable leaves the goal untouched.
        if (pivotVariable == null) {
            return;
        }
        Row.Entries rowEntries = row.entries;
        int rowEntriesSize = rowEntries.size();
        for (int i = 0; i < rowEntriesSize; i++) {
            Variable variable = rowEntries.getVariable(i);
            float value = rowEntries.getValue(i);
            current.jVar = variable;
            boolean completelyRemoved = true;
            // A variable already in the goal gets the pivot strengths times its coefficient added,
            // for example pivot strength 2 with coefficient 0.5 adds 1.
            if (current.jVar.inGoalRow) {
                for (int j = 0; j < 9; j++) {
                    current.jVar.values[j] += pivotVariable.values[j] * (value);
                    // Magnitudes under 0.0001 are snapped to zero so rounding noise does not keep
                    // an entry alive.
                    if (Math.abs(current.jVar.values[j]) < 0.0001f) {
                        current.jVar.values[j] = 0;
                    } else {
                        completelyRemoved = false;
                    }
                }
                // An entry whose nine strengths all reached zero leaves the goal.
                if (completelyRemoved) {
                    removeVariable(current.jVar);
                }
                // Cleared so an existing entry is never added a second time below.
                completelyRemoved = false;
            } else {
                // A variable new to the goal has its strengths overwritten, not accumulated, and
                // is then added even if every strength is zero.
                for (int j = 0; j < 9; j++) {
                    if (pivotVariable.values[j] != 0.0f) {
                        float n = pivotVariable.values[j] * value;
                        if (Math.abs(n) < 0.0001f) {
                            n = 0;
                        }
                        current.jVar.values[j] = n;
                    } else {
                        current.jVar.values[j] = 0;
                    }
                }
            }
            if (completelyRemoved) {
                addVariable(variable);
            }
            // The goal constant absorbs the row constant scaled by each entry's coefficient.
            constant += row.constant * value;
        }
        // The pivot itself is substituted away, so it is dropped from the goal.
        removeVariable(pivotVariable);
    }

    @Override
    public final String toString() {
        String s = "";
        s += " goal -> (" + constant + ") : ";
        for (int i = 0; i < numEntries; i++) {
            this.current.jVar = this.variables[i];
            s += this.current + " ";
        }
        return s;
    }

    // Picks the entry whose strengths, compared from the highest priority down, are the smallest.
    @Override
    public final Variable pickPivot(boolean[] dontPick) {
        // Stays -1 until some candidate qualifies, giving null when none does.
        int pivotIndex = -1;
        for (int i = 0; i < numEntries; i++) {
            Variable variable = variables[i];
            if (dontPick[variable.id]) continue;
            current.jVar = variable;
            // The first candidate is taken only if its highest nonzero strength is negative; a
            // positive or all-zero candidate is skipped.
            if (pivotIndex == -1) {
                int priority = 8;
                boolean lower = false;
                while (priority >= 0) {
                    if (current.jVar.values[priority] > 0.0f) {
                        priority--;
                        lower = false;
                        break;
                    } else if (current.jVar.values[priority] < 0.0f) {
                        lower = true;
                        break;
                    }
                    priority--;
                }
                if (lower) {
                    pivotIndex = i;
                }
                continue;
            }
            // Later candidates replace the pivot when smaller at the first differing priority, for
            // example strength -2 beats -1 at index 8.
            Variable pivotVariable = variables[pivotIndex];
            int priority = 8;
            boolean better = false;
            while (priority >= 0) {
                if ((current.jVar.values[priority] == pivotVariable.values[priority])) {
                    priority--;
                } else {
                    if ((current.jVar.values[priority] < pivotVariable.values[priority])) {
                        better = true;
                    }
                    break;
                }
            }
            if (better) {
                pivotIndex = i;
            }
        }
        if (pivotIndex == -1) return null;
        return variables[pivotIndex];
    }
}
