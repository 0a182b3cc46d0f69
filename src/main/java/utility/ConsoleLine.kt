package utility

/**
 * One line of logs/latest.log, sent to operators as JSON.
 */
class ConsoleLine(val rawLine: String)
