package jp.co.zenvanex.iabplugin

/** Callback objects that the game hands in with each call; the results reach it by UnitySendMessage. */
interface PurchaseCallback

interface QueryInventoryCallback

interface InitializeCallback

interface ConsumeCallback
