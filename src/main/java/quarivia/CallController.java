package quarivia;

/**
 * Takes the user's actions on a call: 2 accept, 3 reject, 25 reject with the alternative code.
 */
interface CallController
{
  void handleAction(int action, CallEndpoint endpoint, int line, String target, String text);
}
