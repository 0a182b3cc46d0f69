/*
 * Prints debug messages to standard output, with one method per category, each guarded by its own
 * constant flag. With every flag false, none of these methods prints anything.
 */
package unnamed

class DebugPrinter {
	companion object {

		/**
		 * Each flag is a compile-time constant. Turning a category on means changing the constant
		 * and rebuilding.
		 */
		private const val shouldPrintDatabase = false

		fun printDataBase(message: String) {
			if (shouldPrintDatabase) {
				println(message)
			}
		}

		private const val shouldPrintBytes = false

		fun printBytes(message: String) {
			if (shouldPrintBytes) {
				println(message)
			}
		}

		private const val shouldPrintNetwork = false

		fun printNetwork(message: String) {
			if (shouldPrintNetwork) {
				println(message)
			}
		}

		private const val shouldPrintUpdateManager = false

		fun printUpdateManager(message: String) {
			if (shouldPrintUpdateManager) {
				println(message)
			}
		}

		private const val shouldPrintEvent = false

		fun printEvent(message: String) {
			if (shouldPrintEvent) {
				println(message)
			}
		}

		private const val shouldPrintPushNotification = false

		fun printPushNotification(message: String) {
			if (shouldPrintPushNotification) {
				println(message)
			}
		}
	}
}
