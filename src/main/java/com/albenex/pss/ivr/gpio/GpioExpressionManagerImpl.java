/*
 * Parses GPIO condition strings into shared expression trees over local sensors and tells
 * listeners when results change. Sensors must be added first, since names are resolved only at
 * parse time. Sensor callbacks update cached input values under evalMutex and call evaluateAll.
 * evaluateAll evaluates edge and timed nodes at once, so short pulses are latched, then schedules
 * asyncEvaluate 10 ms later. asyncEvaluate fixes one timestamp, lets each ListenerRecord evaluate
 * and queue a report, clears the edge latches, and re-arms a timer for the earliest smoothing
 * deadline. Reports are delivered on the executor by each record's own drain loop, outside
 * evalMutex.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.gpio.GpioExpressionTokenizer.Operator;
import com.albenex.pss.ivr.gpio.GpioExpressionTokenizer.TokenType;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GpioExpressionManagerImpl implements GpioExpressionManager
{
	private static final Log LOG = Log.makeLog();
	private final ScheduledExecutorService executor;
	private final List<LocalSensor> realInputs = new ArrayList<>();
	/**
	 * Registered nodes keyed by their toString text. Parsing the same subexpression again returns
	 * the stored node, so all users share its edge or smoothing state.
	 */
	private final HashMap<String, BaseExpression> expressions = new HashMap<>();
	private final ArrayList<GpioInputExpression> gpioExpressions = new ArrayList<>();
	private final ArrayList<ComparisonExpression> comparisonExpressions = new ArrayList<>();
	/**
	 * Edge nodes are evaluated on every input change, and their latched fired flag is cleared only
	 * after a full listener pass.
	 */
	private final ArrayList<EdgeExpression> allEdgeExpressions = new ArrayList<>();
	/**
	 * Nodes evaluated eagerly on each input change, so they see edge pulses before those are
	 * cleared.
	 */
	private final ArrayList<TimedExpression> allTimedExpressions = new ArrayList<>();
	private final Object evalMutex = new Object();
	/**
	 * True while an asyncEvaluate is queued, so a burst of sensor changes within 10 ms collapses
	 * into one pass.
	 */
	private boolean evalScheduled;
	private List<ListenerRecord> listenerRecords = new ArrayList<>();
	/**
	 * Timestamp shared by one asyncEvaluate pass. It is zero outside a pass, when getNow falls
	 * back to the clock.
	 */
	private long now;
	/**
	 * Earliest time any smoothing node needs re-evaluation in the current pass; zero means none
	 * was requested.
	 */
	private long nextScheduledChangeTime;
	/**
	 * Timer that re-runs asyncEvaluate for a pending smoothing deadline. It is cancelled at the
	 * start of each pass, so at most one is held.
	 */
	private ScheduledFuture<?> asyncEvalTimer;

	public GpioExpressionManagerImpl(ScheduledExecutorService executor)
	{
		this.executor = executor;
	}

	public void addInput(LocalSensor input)
	{
		realInputs.add(input);
	}

	public void addInputs(Collection<LocalSensor> inputs)
	{
		realInputs.addAll(inputs);
	}

	/**
	 * Detaches each registered input and comparison node from its sensor, so sensor changes no
	 * longer trigger evaluation. It then cancels a pending deadline timer without interrupting a
	 * running one.
	 */
	public void shutdown()
	{
		for (GpioInputExpression e : gpioExpressions)
			e.close();
		for (ComparisonExpression e : comparisonExpressions)
			e.close();
		if (asyncEvalTimer != null)
			asyncEvalTimer.cancel(false);
	}

	@Override
	public Expression getLevel(String expression, Boolean def) throws InvalidGpioExpressionException
	{
		synchronized (evalMutex)
		{
			// A null expression, or one with no tokens, yields a constant level of def, or null
			// when def is null too. An expression that resolves to an event is rejected.
			BaseExpression parsed = parse(expression);
			if (parsed == null && def != null)
				parsed = new LiteralExpression(def, true);
			if (parsed != null)
			{
				if (!parsed.isLevel())
					throw new InvalidGpioExpressionException("Expected level expression, got event");
			}
			return parsed;
		}
	}

	@Override
	public Expression getEvent(String expression) throws InvalidGpioExpressionException
	{
		synchronized (evalMutex)
		{
			BaseExpression parsed = parse(expression);
			// With no tokens the result is the literal event that never fires, so this method
			// never returns null.
			if (parsed == null)
				parsed = new LiteralExpression(false, false);
			if (!parsed.isEvent())
				throw new InvalidGpioExpressionException("Expected event expression, got level");
			return parsed;
		}
	}

	@Override
	public LocalSensor findSensor(String name)
	{
		// Linear search; the first sensor whose name matches wins, and null means none matched.
		for (LocalSensor s : realInputs)
			if (StringUtil.areEqual(s.getName(), name))
				return s;
		return null;
	}

	@Override
	public void addListener(GpioExpressionListener listener, Expression... expressions)
	{
		synchronized (evalMutex)
		{
			// The typed copy requires every expression to be a BaseExpression from this manager;
			// any other class makes Arrays.copyOf throw ArrayStoreException. evaluateAll then
			// queues a pass in which the new record fires its initial values.
			listenerRecords.add(new ListenerRecord(listener, Arrays.copyOf(expressions, expressions.length, BaseExpression[].class)));
			evaluateAll();
		}
	}

	@Override
	public void removeListener(GpioExpressionListener listener)
	{
		synchronized (evalMutex)
		{
			// Matches by identity and removes every record of this listener; a report already
			// queued may still be delivered.
			listenerRecords.removeIf(lr -> lr.listener == listener);
		}
	}

	private BaseExpression parse(String expression) throws InvalidGpioExpressionException
	{
		// Null gives null, letting getLevel and getEvent apply their own defaults.
		if (expression == null)
			return null;
		ExpressionParser parser = new ExpressionParser(expression);
		return parser.parse();
	}

	private void evaluateAll()
	{
		// Every caller holds evalMutex. Edge nodes latch a transition here, and timed nodes such
		// as toggles see that latch before asyncEvaluate clears it. Listener records themselves
		// are evaluated only later, in asyncEvaluate.
		for (EdgeExpression e : allEdgeExpressions)
			e.eval();
		for (TimedExpression e : allTimedExpressions)
			e.eval();
		if (!evalScheduled)
		{
			evalScheduled = true;
			executor.schedule(this::asyncEvaluate, 10, TimeUnit.MILLISECONDS);
		}
	}

	private void asyncEvaluate()
	{
		synchronized (evalMutex)
		{
			// Any deadline timer is dropped because this pass computes a fresh deadline.
			if (asyncEvalTimer != null)
			{
				asyncEvalTimer.cancel(false);
				asyncEvalTimer = null;
			}
			now = DateUtil.currentTimeMillis();
			try
			{
				// Reset first, so scheduleEval collects only this pass's deadlines and evaluateAll
				// can queue a new pass once the mutex is released.
				evalScheduled = false;
				nextScheduledChangeTime = 0;
				for (ListenerRecord lr : listenerRecords)
					lr.evalAndFire();
				// Latches are cleared only after every record has read them, so all listeners see
				// the same pulse in the same pass.
				for (EdgeExpression e : allEdgeExpressions)
					e.clearFiredState();
				// Example: now 1000 and earliest deadline 3000 give a timer of 2010 ms. The extra
				// 10 ms lands the re-run at or past the deadline, so the smoothing node finds now
				// >= changeTime.
				if (nextScheduledChangeTime > now)
					asyncEvalTimer = executor.schedule(() ->
					{
						// Cleared before re-entering, so asyncEvaluate does not cancel the task
						// that is running it.
						asyncEvalTimer = null;
						asyncEvaluate();
					}, 10 + (nextScheduledChangeTime - now), TimeUnit.MILLISECONDS);
			} finally
			{
				now = 0;
			}
		}
	}

	long getNow()
	{
		// Inside a pass every node sees the same snapshot time; outside a pass the live clock is
		// used.
		return now != 0 ? now : DateUtil.currentTimeMillis();
	}

	void scheduleEval(long time)
	{
		// Keeps the minimum of the deadlines requested in a pass, treating zero as unset. Example:
		// requests of 5000 then 3200 leave 3200.
		if (nextScheduledChangeTime == 0)
			nextScheduledChangeTime = time;
		else
			nextScheduledChangeTime = Math.min(nextScheduledChangeTime, time);
	}

	/**
	 * Holds the last reported values for change detection and a pending report merged between
	 * deliveries. fireMutex guards pendingReport and firing apart from evalMutex, so delivery on
	 * the executor does not block evaluation.
	 */
	private class ListenerRecord
	{
		final GpioExpressionListener listener;
		final BaseExpression[] listenToExpressions;
		final Object fireMutex = new Object();
		GpioValue[] reported;
		GpioValue[] pendingReport;
		boolean firing;

		public ListenerRecord(GpioExpressionListener listener, BaseExpression[] expressions)
		{
			this.listener = listener;
			listenToExpressions = expressions;
		}

		void evalAndFire()
		{
			boolean fire = false;
			// The first pass after registration always fires, reporting current values even if
			// nothing changed.
			if (reported == null)
			{
				reported = new GpioValue[listenToExpressions.length];
				fire = true;
			}
			for (int i = 0; i < listenToExpressions.length; i++)
				{
				BaseExpression e = listenToExpressions[i];
				GpioValue value = listenToExpressions[i].eval();
				// Events report on every pass where they are active; levels report only when the
				// value differs from the last one reported.
				if (e.isEvent())
				{
					reported[i] = value;
					if (value.isActive())
						fire = true;
				}
				else if (value != reported[i])
				{
					reported[i] = value;
					fire = true;
				}

			}
			if (fire)
			{
				synchronized (fireMutex)
				{
					// An undelivered report is merged: event slots OR in the new value so a pulse
					// is not lost, and level slots take the newest value. Example: an event active
					// in one pass and inactive in the next still reaches the listener as active.
					if (pendingReport != null)
					{
						for (int i = 0; i < listenToExpressions.length; i++)
						{
							if (listenToExpressions[i].isEvent())
								pendingReport[i] = pendingReport[i].or(reported[i]);
							else
								pendingReport[i] = reported[i];
						}
					}
					else
						pendingReport = Arrays.copyOf(reported, reported.length);
					// At most one fire task per record is queued or running; firing is cleared
					// only inside fire once nothing is pending.
					if (!firing)
					{
						firing = true;
						executor.schedule(this::fire, 10, TimeUnit.MILLISECONDS);
					}
				}
			}
		}

		/**
		 * Drains pending reports until none remain. Taking and clearing pendingReport under
		 * fireMutex lets evalAndFire queue more during the callback, and this loop delivers them.
		 * A listener exception is logged and does not stop the loop.
		 */
		void fire()
		{
			while (true)
			{
				GpioValue[] fireReport;
				synchronized (fireMutex)
				{
					fireReport = pendingReport;
					if (fireReport == null)
					{
						firing = false;
						break;
					}
					pendingReport = null;
				}
				try
				{
					listener.expressionsChanged(fireReport);
				} catch (Throwable t)
				{
					LOG.error(t, "Error firing expressions changed");
				}
			}
		}
	}

	/**
	 * Returns the already-registered node with the same text and discards e, or registers e and
	 * stores it. Only the first copy registers, so sensor listeners and the edge and timed lists
	 * get no duplicates.
	 */
	private BaseExpression deDuplAndRegister(BaseExpression e)
	{
		if (e == null)
			return null;
		BaseExpression existing = expressions.get(e.toString());
		if (existing != null)
			return existing;
		e.register();
		expressions.put(e.toString(), e);
		return e;
	}

	/**
	 * register is called once per distinct node by deDuplAndRegister. isLevel and isEvent are
	 * always complements.
	 */
	abstract class BaseExpression implements Expression
	{
		void register()
		{
		}

		boolean isLevel()
		{
			return !isEvent();
		}

		abstract boolean isEvent();

		public abstract GpioValue eval();
	}

	interface TimedExpression extends Expression
	{
	}

	class BinaryExpression extends BaseExpression
	{
		BaseExpression lhs;
		BaseExpression rhs;
		GpioExpressionTokenizer.Operator op;

		public BinaryExpression(BaseExpression lhs, GpioExpressionTokenizer.Operator op, BaseExpression rhs)
		{
			this.lhs = lhs;
			this.op = op;
			this.rhs = rhs;
		}

		@Override
		boolean isEvent()
		{
			// An event in either operand makes the whole node an event; the parser restricts which
			// mixes are allowed.
			return lhs.isEvent() || rhs.isEvent();
		}

		@Override
		public GpioValue eval()
		{
			switch (op)
			{
				case AND:
					return lhs.eval().and(rhs.eval());
				case OR:
					return lhs.eval().or(rhs.eval());
				default:
					throw new Error("invalid binary operator " + op);
			}
		}

		@Override
		public String toString()
		{
			// Binary operands are parenthesised so the text, which is also the de-duplication key,
			// keeps the tree's grouping.
			return stringExpr(lhs) + " " + op + " " + stringExpr(rhs);
		}

		String stringExpr(Expression e)
		{
			if (e instanceof BinaryExpression)
				return "(" + e + ")";
			return e.toString();
		}
	}

	class LiteralExpression extends BaseExpression
	{
		GpioValue value;
		boolean isLevel;

		public LiteralExpression(boolean value, boolean isLevel)
		{
			// An event literal may only be false, the event that never fires.
			assert isLevel || !value;
			this.value = GpioValue.fromBool(value);
			this.isLevel = isLevel;
		}

		@Override
		boolean isEvent()
		{
			return !isLevel;
		}

		@Override
		public GpioValue eval()
		{
			return value;
		}

		@Override
		public String toString()
		{
			if (isLevel)
				return String.valueOf(value);
			return "never";
		}

	}

	class NotExpression extends BaseExpression
	{
		BaseExpression expr;

		public NotExpression(BaseExpression expr)
		{
			this.expr = expr;
		}

		@Override
		boolean isEvent()
		{
			return false;
		}

		@Override
		public GpioValue eval()
		{
			return expr.eval().not();
		}

		@Override
		public String toString()
		{
			// Only a bare input goes unparenthesised, keeping the operand's grouping visible in
			// the key text.
			if (expr instanceof GpioInputExpression)
				return "!" + expr;
			else
				return "!(" + expr + ")";
		}

	}

	class EdgeExpression extends BaseExpression
	{
		BaseExpression expr;
		boolean activeState;
		boolean currentState;
		boolean fireInitial;
		boolean fired;

		public EdgeExpression(BaseExpression expr, boolean activeState, boolean currentState)
		{
			this.expr = expr;
			this.activeState = activeState;
			this.currentState = currentState;
			// Kept only for the text key. Example: rising(x,true) starts with currentState false,
			// so a first evaluation with x active fires.
			fireInitial = currentState != activeState;

		}

		@Override
		void register()
		{
			allEdgeExpressions.add(this);
		}

		@Override
		boolean isEvent()
		{
			return true;
		}

		@Override
		public GpioValue eval()
		{
			GpioValue newState = expr.eval();
			if (newState != GpioValue.UNKNOWN)
			{
				// Fires on a change into activeState from the other known state; an UNKNOWN input
				// leaves the state untouched. The latch stays set until clearFiredState, so
				// repeated evals in one pass all return ACTIVE.
				if (currentState != activeState && newState.isActive() == activeState)
					fired = true;
				currentState = newState.isActive();
			}
			return GpioValue.fromBool(fired);
		}

		void clearFiredState()
		{
			fired = false;
		}

		@Override
		public String toString()
		{
			if (activeState)
				return "rising(" + expr + "," + fireInitial + ")";
			else
				return "falling(" + expr + "," + fireInitial + ")";
		}

	}

	class SmoothExpression extends BaseExpression implements TimedExpression
	{
		BaseExpression expr;
		/**
		 * Per-value flag saying whether a move to that value is delayed by smoothTimeMs; moves to
		 * UNKNOWN are always delayed.
		 */
		boolean[] smoothType = new boolean[GpioValue.values().length];
		long smoothTimeMs;
		GpioValue reported = GpioValue.UNKNOWN;
		GpioValue current = GpioValue.UNKNOWN;
		long changeTime;

		public SmoothExpression(BaseExpression expr, boolean smoothSpikes, boolean smoothDips, long smoothTimeMs)
		{
			this.expr = expr;
			smoothType[GpioValue.ACTIVE.ordinal()] = smoothSpikes;
			smoothType[GpioValue.INACTIVE.ordinal()] = smoothDips;
			smoothType[GpioValue.UNKNOWN.ordinal()] = true;
			this.smoothTimeMs = smoothTimeMs;
		}

		@Override
		void register()
		{
			super.register();
			allTimedExpressions.add(this);
		}

		@Override
		boolean isEvent()
		{
			return false;
		}

		@Override
		public GpioValue eval()
		{
			GpioValue newState = expr.eval();
			long now = getNow();
			// An active event is fed as a move to ACTIVE and straight back to INACTIVE. Example:
			// smoothdips(e,1) reports ACTIVE at once and delays the drop by 1000 ms, stretching
			// the pulse into a one-second level. With spikes smoothed, the pulse is never
			// reported.
			if (expr.isEvent() && newState == GpioValue.ACTIVE)
			{
				evalForState(newState, now);
				return evalForState(GpioValue.INACTIVE, now);
			}
			else
				return evalForState(newState, now);
		}

		private GpioValue evalForState(GpioValue newState, long now)
		{
			// Each new value restarts the wait, so a smoothed value must persist for the whole
			// time before it is reported. Example: smooth(x,2) with x turning ACTIVE at 1000 keeps
			// the old report until a pass at or after 3000. A return at 2500 cancels the spike.
			if (newState != current)
			{
				current = newState;
				changeTime = now + (smoothType[current.ordinal()] ? smoothTimeMs : 0);
			}
			if (current != reported)
			{
				if (now >= changeTime)
					reported = current;
				else
				{
					if (changeTime > now + smoothTimeMs)	// never wait longer than the smoothing time
						changeTime = now + smoothTimeMs;
					// Asks the manager for a pass at the deadline, since no sensor change may
					// arrive to trigger one.
					scheduleEval(changeTime);
				}

			}
			return reported;
		}

		@Override
		public String toString()
		{
			if (smoothType[GpioValue.ACTIVE.ordinal()] && smoothType[GpioValue.INACTIVE.ordinal()])
				return "smooth(" + expr + "," + smoothTimeMs + ")";
			else if (smoothType[GpioValue.ACTIVE.ordinal()])
				return "smoothspikes(" + expr + "," + smoothTimeMs + ")";
			else
				return "smoothdips(" + expr + "," + smoothTimeMs + ")";
		}

	}

	class ToggleExpression extends BaseExpression implements TimedExpression
	{
		BaseExpression setExpr;
		BaseExpression clearExpr;
		boolean initialValue;
		GpioValue current;

		public ToggleExpression(BaseExpression setExpr, BaseExpression clearExpr, boolean initialValue)
		{
			this.setExpr = setExpr;
			this.clearExpr = clearExpr;
			this.initialValue = initialValue;
			current = GpioValue.fromBool(initialValue);
		}

		@Override
		void register()
		{
			super.register();
			allTimedExpressions.add(this);
		}

		@Override
		boolean isEvent()
		{
			return false;
		}

		@Override
		public GpioValue eval()
		{
			// Both arguments are evaluated every time so edge arguments keep their latches
			// current. Set wins when both are active, and when neither is active the last value
			// holds.
			GpioValue setValue = setExpr.eval();
			GpioValue clearValue = clearExpr.eval();
			if (setValue.isActive())
				current = GpioValue.ACTIVE;
			else if (clearValue.isActive())
				current = GpioValue.INACTIVE;
			return current;
		}

		@Override
		public String toString()
		{
			return "toggle(" + setExpr + ", " + clearExpr + ", " + (initialValue ? "true" : "false") + ")";
		}

	}

	class ForceWmicExpression extends BaseExpression implements TimedExpression
	{
		BaseExpression wmicRecordButton;
		BaseExpression forceStartExpr;
		BaseExpression forceStopExpr;
		GpioValue current = GpioValue.INACTIVE;
		/**
		 * Hold deadline. While it is set and not yet passed, eval returns the held output without
		 * evaluating its arguments.
		 */
		Long sleepUntil;

		public ForceWmicExpression(BaseExpression wmicRecordButton, BaseExpression forceStartExpr, BaseExpression forceStopExpr)
		{
			this.wmicRecordButton = wmicRecordButton;
			this.forceStartExpr = forceStartExpr;
			this.forceStopExpr = forceStopExpr;
		}

		@Override
		boolean isEvent()
		{
			return false;
		}

		@Override
		public GpioValue eval()
		{
			GpioValue out = current;
			if (sleepUntil != null)
			{
				long now = getNow();
				if (now <= sleepUntil)
					return current;
				sleepUntil = null;
			}
			// With stop and the button both active, each eval outside a hold flips the output. The
			// hold deadline is 300 ms past the manager's pass time after switching off and 50 ms
			// after switching on. With stop active and the button inactive, the output is forced
			// off. Otherwise, start active with the button inactive forces it on, and any other
			// case keeps the last output.
			if (forceStopExpr.eval().isActive())
			{
				if (wmicRecordButton.eval().isActive())
				{
					if (out.isActive())
					{
						out = GpioValue.INACTIVE;
						sleepUntil = now + 300;
					}
					else
					{
						out = GpioValue.ACTIVE;
						sleepUntil = now + 50;
					}
				}
				else
					out = GpioValue.INACTIVE;
			}
			else if (forceStartExpr.eval().isActive() && !wmicRecordButton.eval().isActive())
				out = GpioValue.ACTIVE;
			current = out;
			return current;
		}

		@Override
		public String toString()
		{
			return "forcewmic(" + wmicRecordButton + ", " + forceStartExpr + ", " + forceStopExpr + ")";
		}

	}

	class GpioInputExpression extends BaseExpression implements LocalSensorValueListener
	{
		LocalSensor input;
		GpioValue value;

		public GpioInputExpression(LocalSensor input)
		{
			this.input = input;
			// The cached value is seeded from the sensor at parse time; later changes arrive
			// through gpioValueChanged.
			this.value = input.getGpioValue();
		}

		@Override
		void register()
		{
			gpioExpressions.add(this);
			input.addValueListener(this);
		}

		void close()
		{
			input.removeValueListener(this);
		}

		@Override
		boolean isEvent()
		{
			return false;
		}

		@Override
		public GpioValue eval()
		{
			return value;
		}

		@Override
		public void gpioValueChanged(GpioValue value)
		{
			// Updating and evaluating under evalMutex keeps this from interleaving with a pass, a
			// parse or a listener change.
			synchronized (evalMutex)
			{
				this.value = value;
				evaluateAll();
			}
		}

		@Override
		public void numericValueChanged(Double value)
		{
		}

		@Override
		public String toString()
		{
			String name = input.getName();
			// Names containing a space are quoted so the key text stays distinct from an
			// expression with separate words.
			if (name.indexOf(' ') != -1)
				return "\"" + name + "\"";
			else
				return name;
		}
	}

	class ComparisonExpression extends BaseExpression implements LocalSensorValueListener
	{
		private LocalSensor input;
		private Double value;
		private double compareValue;
		private Operator op; // a comparison operator

		ComparisonExpression(LocalSensor input, Operator op, double compareValue)
		{
			this.input = input;
			this.value = input.getNumericValue();
			this.op = op;
			this.compareValue = compareValue;
		}

		@Override
		void register()
		{
			comparisonExpressions.add(this);
			input.addValueListener(this);
		}

		void close()
		{
			input.removeValueListener(this);
		}

		@Override
		boolean isEvent()
		{
			return false;
		}

		@Override
		public GpioValue eval()
		{
			// A sensor with no numeric reading yields UNKNOWN. Example: temp > 30 gives ACTIVE at
			// 31.5 and INACTIVE at exactly 30.
			if (value == null)
				return GpioValue.UNKNOWN;
			switch (op)
			{
				case LESS_THAN:
					return GpioValue.fromBool(value.doubleValue() < compareValue);
				case GREATER_THAN:
					return GpioValue.fromBool(value.doubleValue() > compareValue);
				case LESS_THAN_OR_EQUAL_TO:
					return GpioValue.fromBool(value.doubleValue() <= compareValue);
				case GREATER_THAN_OR_EQUAL_TO:
					return GpioValue.fromBool(value.doubleValue() >= compareValue);
				default:
					throw new Error("invalid comparison operator " + op);
			}
		}

		@Override
		public void numericValueChanged(Double value)
		{
			synchronized (evalMutex)
			{
				this.value = value;
				evaluateAll();
			}
		}

		@Override
		public void gpioValueChanged(GpioValue level)
		{
		}

		@Override
		public String toString()
		{
			String name = input.getName();
			if (name.indexOf(' ') != -1)
				name = "\"" + name + "\"";
			return String.format("%s %s %s", name, op, compareValue);
		}
	}

	/**
	 * Recursive-descent parser over the tokenizer. Each element and each binary node passes
	 * through deDuplAndRegister, so parsing also registers sensor listeners and fills the edge and
	 * timed lists.
	 */
	class ExpressionParser
	{
		GpioExpressionTokenizer tokenizer;

		ExpressionParser(String expression) throws InvalidGpioExpressionException
		{
			tokenizer = new GpioExpressionTokenizer(expression);
		}

		BaseExpression parse() throws InvalidGpioExpressionException
		{
			// No tokens yields null for callers to default; leftover tokens after a complete
			// expression are an error.
			if (tokenizer.peek() == TokenType.EOF)
				return null;
			BaseExpression expr = parseExpression(null);
			if (tokenizer.peek() != TokenType.EOF)
				throw tokenizer.mkError("Unexpected " + tokenizer.peek() + " at end of expression");
			return expr;
		}

		BaseExpression parseExpression(Operator lhOperator) throws InvalidGpioExpressionException
		{
			// Precedence climbing: a binary operator is taken only if it binds tighter than
			// lhOperator. Example: for a AND b AND c, the inner call for the right side returns
			// just b at the second AND. The loop then builds (a AND b) and continues with c,
			// giving left association.
			BaseExpression expr = deDuplAndRegister(parseExpressionElement());
			while (expr != null && tokenizer.peek() == TokenType.OPERATOR && tokenizer.peekOperator().isBinary()
					&& isHigherPrecedence(tokenizer.peekOperator(), lhOperator))
			{
				int opPos = tokenizer.tokenPos();
				Operator op = tokenizer.readOperator();
				BaseExpression rhs = parseExpression(op);
				// AND needs at least one level operand, and OR needs both operands of the same
				// kind, so the isEvent rule in BinaryExpression stays consistent.
				if (op == Operator.AND && expr.isEvent() && rhs.isEvent())
					throw tokenizer.mkError("Cannot AND together two event expressions", opPos);
				if (op == Operator.OR && expr.isEvent() != rhs.isEvent())
					throw tokenizer.mkError("Cannot OR together a level and an event", opPos);
				expr = deDuplAndRegister(new BinaryExpression(expr, op, rhs));
			}
			return expr;
		}

		boolean isHigherPrecedence(Operator op, Operator lhOperator)
		{
			// Operator ordinal order is the precedence order; an equal operator does not continue
			// the inner loop.
			return lhOperator == null || op.ordinal() > lhOperator.ordinal();
		}

		BaseExpression parseExpressionElement() throws InvalidGpioExpressionException
		{
			switch (tokenizer.peek())
			{
				case EOF:
					throw tokenizer.mkError("Unexpected end of expression");
				case IDENTIFIER:
				{
					String identifier = tokenizer.readIdentifier();
					// An identifier followed by an opening bracket is a function call; otherwise
					// it names a sensor.
					if (tokenizer.peek() == TokenType.OPERATOR && tokenizer.peekOperator() == Operator.OPEN_BRACKET)
						return parseFunctionCall(identifier);
					else
						return parseIdentifier(identifier);
				}
				case LITERAL_BOOL:
					return new LiteralExpression(tokenizer.readLiteralBool(), true);
				case LITERAL_EVENT:
					return new LiteralExpression(tokenizer.readLiteralEvent(), false);
				case OPERATOR:
					switch (tokenizer.peekOperator())
					{
						case NOT:
						{
							int opPos = tokenizer.tokenPos();
							tokenizer.readOperator();
							// The operand is parsed with NOT as its left operator, so only binary
							// operators whose ordinal is above NOT's are absorbed into it.
							BaseExpression expr = parseExpression(Operator.NOT);
							if (expr.isEvent())
								throw tokenizer.mkError("Cannot negate an event expression", opPos);
							return new NotExpression(expr);
						}
						case OPEN_BRACKET:
						{
							tokenizer.readOperator();
							// Brackets reset precedence by parsing with no left operator.
							BaseExpression expr = parseExpression(null);
							if (tokenizer.peek() != TokenType.OPERATOR || tokenizer.peekOperator() != Operator.CLOSE_BRACKET)
								throw tokenizer.mkError("Missing )");
							tokenizer.readOperator();
							return expr;
						}
						default:
							throw tokenizer.mkError("Expected expression, got " + tokenizer.peekOperator());
					}
				default:
					throw tokenizer.mkError("Expected expression, found " + tokenizer.peek());
			}
		}

		BaseExpression parseIdentifier(String identifier) throws InvalidGpioExpressionException
		{
			// GPIO sensors give level inputs. Gauge sensors must be followed by a comparison and a
			// number, as in temp > 30.
			for (LocalSensor input : realInputs)
				if (StringUtil.areEqual(input.getName(), identifier))
				{
					switch (input.getType())
					{
						case GPIO:
							return new GpioInputExpression(input);
						case GAUGE:
							if (tokenizer.peek() == TokenType.OPERATOR && tokenizer.peekOperator().isComparison())
							{
								Operator op = tokenizer.readOperator();
								return new ComparisonExpression(input, op, tokenizer.readLiteralNumber());
							}
							else
								throw tokenizer.mkError("Expected comparison operator after Gauge input " + identifier);
						default:
							throw tokenizer.mkError("Unknown input type " + input.getType() + " for " + identifier);
					}
				}
			throw tokenizer.mkError("Unrecognized input " + identifier);
		}

		BaseExpression parseFunctionCall(String functionName) throws InvalidGpioExpressionException
		{
			tokenizer.readOperator();
			BaseExpression expr = parseFunctionCallArguments(functionName);
			if (tokenizer.peek() == TokenType.OPERATOR && tokenizer.peekOperator() == Operator.CLOSE_BRACKET)
				tokenizer.readOperator();
			else
				throw tokenizer.mkError("Missing ) in function call " + functionName);
			return expr;
		}

		BaseExpression parseFunctionCallArguments(String functionName) throws InvalidGpioExpressionException
		{
			// Function names are matched case-insensitively.
			switch (functionName.toLowerCase())
			{
			case "rising":
				return parseEdgeDetectFunction(functionName, true);
			case "falling":
				return parseEdgeDetectFunction(functionName, false);
			case "smoothdips":
				return parseSmoothFunction(functionName, false, true);
			case "smoothspikes":
				return parseSmoothFunction(functionName, true, false);
			case "smooth":
				return parseSmoothFunction(functionName, true, true);
			case "toggle":
				return parseToggleFunction();
			case "forcewmic":
				return parseForceWmicFunction();
			default:
				throw tokenizer.mkError("Unknown function " + functionName);
			}
		}

		private BaseExpression parseEdgeDetectFunction(String name, boolean activeState) throws InvalidGpioExpressionException
		{
			BaseExpression source = parseExpression(null);
			if (!source.isLevel())
				throw tokenizer.mkError("Function " + name + " requires a level input");
			// By default the edge starts in its target state, so an input already active at start
			// does not fire. A true second argument starts it opposite, so it does fire.
			boolean initialLevel = activeState;
			if (hasMoreArguments())
			{
				if (tokenizer.peek() == TokenType.LITERAL_BOOL)
				{
					if (tokenizer.readLiteralBool())
						initialLevel = !activeState;
				}
				else
					throw tokenizer.mkError("Expected true or false as second argument to " + name);
			}
			return new EdgeExpression(source, activeState, initialLevel);
		}

		private BaseExpression parseSmoothFunction(String name, boolean smoothSpikes, boolean smoothDips) throws InvalidGpioExpressionException
		{
			BaseExpression source = parseExpression(null);
			// The default is two seconds. The cast truncates to whole milliseconds: 0.25 gives
			// 250, and 0.0005 gives 0.
			double timeSecs = 2;
			if (hasMoreArguments())
			{
				if (tokenizer.peek() == TokenType.LITERAL_NUMBER)
					timeSecs = tokenizer.readLiteralNumber();
				else
					throw tokenizer.mkError("Expected number as second argument to " + name);
			}
			return new SmoothExpression(source, smoothSpikes, smoothDips, (long) (timeSecs * 1000));
		}

		private BaseExpression parseToggleFunction() throws InvalidGpioExpressionException
		{
			BaseExpression setExpr = parseExpression(null);
			if (!hasMoreArguments())
				throw tokenizer.mkError("Toggle requires two arguments");
			BaseExpression clearExpr = parseExpression(null);
			boolean initialValue = false;
			// An optional third argument sets the starting value; it defaults to false.
			if (hasMoreArguments())
				initialValue = tokenizer.readLiteralBool();
			return new ToggleExpression(setExpr, clearExpr, initialValue);
		}

		private BaseExpression parseForceWmicFunction() throws InvalidGpioExpressionException
		{
			BaseExpression wmicRecordButton = parseExpression(null);
			if (!hasMoreArguments())
				throw tokenizer.mkError("ForceWmic requires three arguments");
			BaseExpression forceStartExpr = parseExpression(null);
			if (!hasMoreArguments())
				throw tokenizer.mkError("ForceWmic requires three arguments");
			BaseExpression forceStopExpr = parseExpression(null);
			return new ForceWmicExpression(wmicRecordButton, forceStartExpr, forceStopExpr);
		}

		private boolean hasMoreArguments() throws InvalidGpioExpressionException
		{
			// A comma is consumed and means another argument follows. Any other operator, such as
			// the closing bracket, ends the list and is left for the caller.
			if (tokenizer.peek() != TokenType.OPERATOR || tokenizer.peekOperator() == Operator.COMMA)
			{
				tokenizer.readOperator();
				return true;
			}
			return false;
		}
	}

}
