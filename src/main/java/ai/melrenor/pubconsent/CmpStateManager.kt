package ai.melrenor.pubconsent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/*
    The consent state machine tracks the completion status for CMP instances.
    When any consent platform instance is open the status is running.
    onRunningToAsking -> called when the state is running and the next state is asking
    onRunningToCompleted -> called when the state is running and the next state is completed; afterwards the registered consent ready callbacks are called
    onAskingToCompleted -> called when the state is asking and the consent was saved; afterwards the registered consent ready callbacks are called
    onCompletedToAsking -> called when the state is completed and a new CMP is about to ask again
    An opening event on a completed state resets it to running.

    The key methods:
    setAsOpening(): when a cmp is opening
    setAsAsking(): when a cmp is about to ask to the user
    setAsCompleted(): when a cmp ended and the consent is saved
    callOnConsentReady(): when the client wants to receive the consent ready event
*/
object CmpStateManager {

    /**
     * Every callback is posted to the main thread, so it runs after handleEvent returns and after
     * the state has already changed.
     */
    private val callbackScope = CoroutineScope(Dispatchers.Main)

    private enum class State {
        RUNNING, ASKING, COMPLETED
    }

    internal enum class Event {
        ASKING, CONSENT, OPENING
    }

    /**
     * Starts as RUNNING; OPENING events are ignored here and only move COMPLETED back to RUNNING.
     */
    private var currentState : State = State.RUNNING
    internal var currentCmpType : CmpType? = null

    internal var onRunningToAsking: (() -> Unit)? = null
    internal var onRunningToCompleted: ((CmpType) -> Unit)? = null
    internal var onAskingToCompleted: ((CmpType) -> Unit)? = null
    internal var onCompletedToAsking: (() -> Unit)? = null
    internal var callOnConsentReadyQueue: MutableList<(CmpType) -> Unit> = mutableListOf()

    fun setAsOpening(){
        handleEvent(Event.OPENING)
    }

    fun setAsAsking(){
        handleEvent(Event.ASKING)
    }

    fun setAsCompleted(cmpType: CmpType){
        // Set before the event because the launched callbacks read it with !!; they read it when
        // they run, not when the event is handled.
        currentCmpType = cmpType
        handleEvent(Event.CONSENT)
    }

    private fun handleEvent(event: Event){
        when (currentState) {
            State.RUNNING -> handleRunningState(event)
            State.ASKING -> handleAskingState(event)
            State.COMPLETED -> handleCompletedState(event)
        }
    }

    /**
     * Each call replaces all four transition callbacks; an omitted argument clears the one set
     * earlier.
     */
    fun setCallbacks(
        onRunningToAsking: (() -> Unit)? = null,
        onRunningToCompleted: ((CmpType) -> Unit)? = null,
        onAskingToCompleted: ((CmpType) -> Unit)? = null,
        onCompletedToAsking: (() -> Unit)? = null
    ){
        this.onRunningToAsking = onRunningToAsking
        this.onRunningToCompleted = onRunningToCompleted
        this.onAskingToCompleted = onAskingToCompleted
        this.onCompletedToAsking = onCompletedToAsking
    }

    private fun handleRunningState(event: Event) {
        when (event) {
            Event.ASKING -> {
                currentState = State.ASKING
                callbackScope.launch(Dispatchers.Main) {
                    onRunningToAsking?.invoke()
                }
            }
            Event.CONSENT -> {
                currentState = State.COMPLETED
                callbackScope.launch(Dispatchers.Main) {
                    // The transition callback runs before the queued consent ready callbacks,
                    // which run in registration order.
                    onRunningToCompleted?.invoke(currentCmpType!!)
                    callOnConsentReadyQueue.forEach {
                        it(currentCmpType!!)
                    }
                }
            }
            else -> {}
        }
    }

    private fun handleAskingState(event: Event){
        // ASKING and OPENING leave an asking state unchanged.
        if (event == Event.CONSENT) {
            currentState = State.COMPLETED
            callbackScope.launch(Dispatchers.Main) {
                onAskingToCompleted?.invoke(currentCmpType!!)
                callOnConsentReadyQueue.forEach {
                    it(currentCmpType!!)
                }
            }
        }
    }

    private fun handleCompletedState(event: Event) {
        when (event) {
            Event.ASKING -> {
                currentState = State.ASKING
                callbackScope.launch(Dispatchers.Main) {
                    onCompletedToAsking?.invoke()
                }
            }
            Event.OPENING -> {
                // Only the state is reset here; no callback is posted.
                currentState = State.RUNNING
            }
            Event.CONSENT -> {
                // A second CONSENT needs an OPENING or ASKING in between.
                throw IllegalStateException("Completed CMP can only be completed some error is happened.")
            }
        }
    }

    fun isRunning(): Boolean {
        return currentState == State.RUNNING
    }

    fun callOnConsentReady(callback: (CmpType) -> Unit) {
        // When consent is already complete, the callback fires once now and also stays queued for
        // every later completion. Callbacks are never removed.
        if (currentState == State.COMPLETED){
            callbackScope.launch(Dispatchers.Main) {
                callback(currentCmpType!!)
            }
        }
        // Kept for later completions as well
        callOnConsentReadyQueue.add(callback)
    }

}
