/*
 * Holds one solver variable's state: id and position, its fixed value, the nine-slot values
 * strengths read by GoalRow, and the rows registered as its clients. Rows register through
 * addClient. When the variable is fixed or substituted, updateClients or updateFromRow passes the
 * change to every registered row and then empties the list. reset clears the fields back to their
 * defaults.
 */
package app.solver;

import java.util.Arrays;

public final class Variable {
    public int id = -1;
    public int position = -1;
    public int usage = 0;
    public int kind;
    public float value;
    public boolean isFixed = false;
    public float[] coefficients = new float[9];
    public float[] values = new float[9];
    /**
     * Only the first clientCount slots hold registered rows.
     */
    public Row[] clients = new Row[16];
    public int clientCount = 0;
    public int pending = 0;
    public boolean inGoalRow;

    @Override
    public final String toString() {
        String str = "";
        str += id;
        return str;
    }

    public Variable(int kind) {
        this.kind = kind;
    }

    public final void addClient(Row row) {
        // A row already registered is not added again.
        for (int i = 0; i < clientCount; i++) {
            if (clients[i] == row) {
                return;
            }
        }
        // Capacity doubles when full, so 16 slots grow to 32 on the 17th client.
        if (clientCount >= clients.length) {
            clients = Arrays.copyOf(clients, clients.length * 2);
        }
        clients[clientCount] = row;
        clientCount++;
    }

    public final void removeClient(Row row) {
        // Shifts later clients left to keep their order; an unregistered row is ignored.
        for (int i = 0; i < clientCount; i++) {
            if (clients[i] == row) {
                for (; i < clientCount - 1; i++) {
                    clients[i] = clients[i + 1];
                }
                clientCount--;
                return;
            }
        }
    }

    public final void reset() {
        this.kind = 5;
        this.usage = 0;
        this.id = -1;
        this.position = -1;
        this.value = 0;
        this.isFixed = false;
        // Drops row references so a cleared variable holds none of its former clients.
        for (int i = 0; i < clientCount; i++) {
            this.clients[i] = null;
        }
        this.clientCount = 0;
        this.pending = 0;
        this.inGoalRow = false;
        Arrays.fill(this.values, 0);
    }

    public final void updateClients(Solver solver, float n) {
        value = n;
        isFixed = true;
        // The count is read before the loop, so only rows registered at this moment are notified.
        int count = clientCount;
        this.position = -1;
        for (int i = 0; i < count; i++) {
            Row row = clients[i];
            row.updateFromFixedVariable(solver, this, false);
        }
        // Every client has been updated, so the client list starts empty again.
        this.clientCount = 0;
    }

    public final void updateFromRow(Solver solver, Row arrayRow) {
        // Each client row substitutes arrayRow, then the list is emptied as in updateClients.
        int count = clientCount;
        for (int i = 0; i < count; i++) {
            Row row = clients[i];
            row.updateFromRow(solver, arrayRow, false);
        }
        clientCount = 0;
    }

}
