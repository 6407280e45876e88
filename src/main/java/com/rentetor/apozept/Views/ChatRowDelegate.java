/*
 * Callback for taps in a ChatRow: a picture message or a pickup code.
 */
package com.rentetor.apozept.Views;

import com.rentetor.apozept.Controllers.Order.OrderMessage;

public interface ChatRowDelegate {

    void imageClicked(OrderMessage orderMessage);
    void pickupCodeClicked(String pickupCode);
}
