package cn.m4399.operate.extension.ics;

/**
 * The customer-service page served by the SDK's own service api (the init config's customer
 * service url on the service host), opened from the complaint page.
 */
public class ApiCustomerServiceFragment extends CustomerServiceFragment {
}
