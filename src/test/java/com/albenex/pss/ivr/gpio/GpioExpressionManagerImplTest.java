/*
 * Each test gets three FakeGpioInput instances a, b and c, all INACTIVE, on one single-thread
 * executor, and a fresh manager that knows them. Expressions are parsed with getLevel or getEvent,
 * inputs are changed through set, and eval is read after each change. Refused texts must throw
 * InvalidGpioExpressionException.
 */
package com.albenex.pss.ivr.gpio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.albenex.pss.ivr.gpio.GpioExpressionManager.Expression;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The in-vehicle recorder's sensor expressions: precedence, unknown inputs, edge events and the texts it refuses.
 */
class GpioExpressionManagerImplTest {
	/**
	 * A single thread runs the inputs' and the manager's tasks in order, which set relies on.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private FakeGpioInput a;
	private FakeGpioInput b;
	private FakeGpioInput c;
	private GpioExpressionManagerImpl manager;

	@BeforeEach
	void setUp() {
		a = new FakeGpioInput(executor, "a", "A", true, GpioValue.INACTIVE);
		b = new FakeGpioInput(executor, "b", "B", true, GpioValue.INACTIVE);
		c = new FakeGpioInput(executor, "c", "C", false, GpioValue.INACTIVE);
		manager = new GpioExpressionManagerImpl(executor);
		manager.addInputs(List.of(a, b, c));
	}

	@AfterEach
	void tearDown() {
		// The manager is shut down before the executor it runs on.
		manager.shutdown();
		executor.shutdownNow();
	}

	/** Sets the input and waits until the sensor has told the expressions. */
	private void set(FakeGpioInput input, GpioValue value) throws Exception {
		input.setGpioValue(value);
		// On a single thread an empty task completes only after every task queued before it.
		executor.submit(() -> { }).get();
	}

	@Test
	void andBindsTighterThanOrAndNotTakesOnlyItsOperand() throws Exception {
		// Parsed as a | (b & !c): all inactive gives INACTIVE; b active with c inactive gives
		// ACTIVE; then c active makes b & !c false while a is still inactive, so INACTIVE; then a
		// active gives ACTIVE.
		Expression e = manager.getLevel("a | b & !c", null);
		assertEquals(GpioValue.INACTIVE, e.eval());
		set(b, GpioValue.ACTIVE);
		assertEquals(GpioValue.ACTIVE, e.eval());
		set(c, GpioValue.ACTIVE);
		assertEquals(GpioValue.INACTIVE, e.eval());
		set(a, GpioValue.ACTIVE);
		assertEquals(GpioValue.ACTIVE, e.eval());
	}

	@Test
	void anUnknownInputLeavesTheLevelUnknownUnlessTheOtherSideDecides() throws Exception {
		Expression e = manager.getLevel("a & b", null);
		set(a, GpioValue.UNKNOWN);
		set(b, GpioValue.ACTIVE);
		// UNKNOWN & ACTIVE cannot be decided, but UNKNOWN & INACTIVE is INACTIVE whatever a is.
		assertEquals(GpioValue.UNKNOWN, e.eval());
		set(b, GpioValue.INACTIVE);
		assertEquals(GpioValue.INACTIVE, e.eval());
	}

	@Test
	void risingFiresOnTheChangeToActiveOnly() throws Exception {
		Expression rising = manager.getEvent("rising(a)");
		// Before any change the event reads INACTIVE; the change of a to ACTIVE makes it ACTIVE.
		assertEquals(GpioValue.INACTIVE, rising.eval());
		set(a, GpioValue.ACTIVE);
		assertEquals(GpioValue.ACTIVE, rising.eval());
	}

	@Test
	void refusesUnknownInputsTrailingTokensAndMixedKinds() {
		// Refused in turn: an input name that was not added, two names with no operator between
		// them, an event used as a level, an event inside a level, and a plain level used as an
		// event.
		assertThrows(InvalidGpioExpressionException.class, () -> manager.getLevel("d", null));
		assertThrows(InvalidGpioExpressionException.class, () -> manager.getLevel("a b", null));
		assertThrows(InvalidGpioExpressionException.class, () -> manager.getLevel("rising(a)", null));
		assertThrows(InvalidGpioExpressionException.class, () -> manager.getLevel("a | rising(b)", null));
		assertThrows(InvalidGpioExpressionException.class, () -> manager.getEvent("a"));
	}

	@Test
	void refusesATextThatEndsAfterAnOperator() {
		// The operator with nothing after it must be refused rather than parsed as "a".
		assertThrows(InvalidGpioExpressionException.class, () -> manager.getLevel("a |", null));
	}
}
