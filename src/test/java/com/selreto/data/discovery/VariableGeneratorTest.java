/*
 * Checks that VariableGenerator proposes a variable for each defined column from the table's data.
 * It picks discrete or continuous, the state value type, the states and their order, and the
 * weighted share of missing cells. describe flattens one result into a single string, so each
 * proposal is checked in one assertion. The other tests cover empty strings, unknown columns, and
 * a decimal column that passes the discrete limit.
 */
package com.selreto.data.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.State;
import com.selreto.Variable;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableDataReaderCommand;
import com.selreto.data.DefaultDataReaderTest;
import com.selreto.data.EmptyStringAction;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class VariableGeneratorTest {

    static DataTable table() {
        // Weights are 1, 1, 2 and 1, for a total of 5. Color is null only in the last row, whose
        // weight is 1, which gives the 0.2 missing share. D takes the values 0, 4, 8 and 2.
        return DefaultDataReaderTest.table(new String[] {"W", "Color", "N", "X", "D", "Flag"}, new Object[] {1.0, "b", 3, 0.5, 0.0, true},
                new Object[] {1.0, "a", 1, 1.5, 4.0, false}, new Object[] {2.0, "b", 3, 2.5, 8.0, true}, new Object[] {1.0, null, 2, 3.5, 2.0, true});
    }

    /** "name valueType stateValueType [states] weightedMissingProbability". */
    static String describe(VariableInfo info) {
        Variable v = info.getVariable();
        List<String> states = new ArrayList<>();
        for (State s : v.getStates()) {
            // A state's value is appended only when one is set, so plain name states print bare.
            states.add(s.getName() + (s.getValue() == null ? "" : "=" + s.getValue()));
        }
        return v.getName() + " " + v.getValueType() + " " + v.getStateValueType() + " " + states + " " + info.getMissingProbability().getWeighted();
    }

    @Test
    void proposesVariablesAndStatesFromTheData() {
        VariableDefinition color = new VariableDefinition("Color", "Color", null);
        // Descending frequency puts b, with weight 1 + 2 = 3, before a, with weight 1.
        color.setSortOrder(SortOrder.DESCENDING_FREQUENCY);
        VariableDefinition d = new VariableDefinition("D", "D", null);
        d.setDiscretizationMethod(DiscretizationMethod.EQUAL_INTERVALS);
        d.getDiscretizationOptions().setSuggestedBinCount(2);
        VariableGeneratorOptions options = new VariableGeneratorOptions();
        options.setWeightColumn("W");
        List<VariableInfo> infos = VariableGenerator.generate(new DataTableDataReaderCommand(table()),
                Arrays.asList(color, new VariableDefinition("N", "N", null), new VariableDefinition("X", "X", null), d,
                        new VariableDefinition("Flag", "Flag", null)), options);
        // Color: weights b = 3, a = 1, missing 1 of 5
        assertEquals("Color DISCRETE NONE [b, a] 0.2", describe(infos.get(0)));
        // integers ascending
        assertEquals("N DISCRETE INTEGER [1=1, 2=2, 3=3] 0.0", describe(infos.get(1)));
        // non-integral doubles
        assertEquals("X CONTINUOUS NONE [Continuous] 0.0", describe(infos.get(2)));
        // D in [0, 8], 2 equal intervals
        assertEquals("D DISCRETE DOUBLE_INTERVAL [I1=[-Inf,4.00), I2=[4.00,+Inf]] 0.0", describe(infos.get(3)));
        assertEquals("Flag DISCRETE BOOLEAN [False=false, True=true] 0.0", describe(infos.get(4)));
        // By count, one Color cell is missing; the other three carry weights 1 + 1 + 2 = 4.
        assertEquals(1, infos.get(0).getCounts().getMissing().getUnweighted());
        assertEquals(4.0, infos.get(0).getCounts().getNotMissing().getWeighted());
    }

    @Test
    void emptyStringsFollowTheirActionAndUnknownColumnsAreRefused() {
        DataTableDataReaderCommand command = new DataTableDataReaderCommand(
                DefaultDataReaderTest.table(new String[] {"S"}, new Object[] {"x"}, new Object[] {""}));
        VariableDefinition s = new VariableDefinition("S", "S", null);
        // By default an empty string is rejected, and null options are accepted.
        assertThrows(IllegalArgumentException.class, () -> VariableGenerator.generate(command, Arrays.asList(s), null));
        s.setEmptyStringAction(EmptyStringAction.MISSING_VALUE);
        // With the empty string read as missing, only x remains as a state. Half of the two rows
        // is missing, since there is no weight column.
        assertEquals("S DISCRETE NONE [x] 0.5", describe(VariableGenerator.generate(command, Arrays.asList(s), null).get(0)));
        // There is no T column in the table, so generation is refused.
        assertThrows(IllegalArgumentException.class,
                () -> VariableGenerator.generate(command, Arrays.asList(new VariableDefinition("T", "T", null)), null));
    }

    @Test
    void aDecimalColumnPastTheDiscreteLimitTurnsContinuous() {
        // Three distinct non-integral decimals exceed the discrete limit of 2 set below, so A
        // becomes continuous.
        DataTableDataReaderCommand command = new DataTableDataReaderCommand(DefaultDataReaderTest.table(new String[] {"A"},
                new Object[] {new BigDecimal("1.5")}, new Object[] {new BigDecimal("2.5")}, new Object[] {new BigDecimal("3.5")}));
        VariableGeneratorOptions options = new VariableGeneratorOptions();
        options.setAutoDetectDiscreteLimit(2);
        assertEquals("A CONTINUOUS NONE [Continuous] 0.0",
                describe(VariableGenerator.generate(command, Arrays.asList(new VariableDefinition("A", "A", null)), options).get(0)));
    }
}
