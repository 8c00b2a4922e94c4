/*
 * A WeSendResponse whose data, fail and error payloads are all typed Unit.
 */
package ca.dorbevan.core.model

class EmptyWeSendResponse : WeSendResponse<Unit, Unit, Unit>()
