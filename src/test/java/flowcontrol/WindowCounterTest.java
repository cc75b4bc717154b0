/*
 * Checks WindowCounter's running unacknowledged amount, which is the total added minus the total
 * acknowledged, and its rejection of bad input.
 */
package flowcontrol;

import static org.junit.Assert.*;

import org.junit.Test;

public class WindowCounterTest {

    @Test
    public void addCountsAndAddDefaultZeroesTheMaskedAmounts() {
        WindowCounter counter = new WindowCounter(3);
        counter.add(100, 40);
        assertEquals(60, counter.unacknowledged());

        // From 60, mask 2 keeps the 50 and zeroes the 20, giving 110. Mask 1 then zeroes the 50
        // and keeps the 20, giving 90.
        WindowCounter.addDefault(counter, 50, 20, 2, null);
        assertEquals(110, counter.unacknowledged());
        WindowCounter.addDefault(counter, 50, 20, 1, null);
        assertEquals(90, counter.unacknowledged());
    }

    @Test
    public void rejectsNegativeAmountsUntouchedAndAcknowledgingBeyondTheTotal() {
        WindowCounter counter = new WindowCounter(1);
        counter.add(10, 0);

        assertThrows(IllegalStateException.class, () -> counter.add(-1, 0));
        assertThrows(IllegalStateException.class, () -> counter.add(5, -1));
        // Rejected calls leave the count at 10, and acknowledging 11 out of 10 also throws.
        assertEquals(10, counter.unacknowledged());
        assertThrows(IllegalStateException.class, () -> counter.add(0, 11));
    }
}
